/*
 * Makes EVideoPlayer an alias of VideoPlayerExo, inheriting everything unchanged.
 */
package com.prisavo.wae.jsobject.Media;

public class EVideoPlayer extends VideoPlayerExo {

}
