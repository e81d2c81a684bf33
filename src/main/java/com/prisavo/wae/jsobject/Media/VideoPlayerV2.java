/*
 * A video player that inherits everything from VideoPlayerOld unchanged.
 */
package com.prisavo.wae.jsobject.Media;

public class VideoPlayerV2 extends VideoPlayerOld {
}
