/*
 * Contract for a video view that can resize its picture to one of a fixed set of fitting modes.
 */
package com.prisavo.view;

/**
 * A video surface whose picture can be fitted to its place in several ways.
 */
public interface TalmefenMediaPlayerControl {

    /** FILLSCREEN stretches, AUTO keeps the video's shape, W16H10/W16H9/W4H3 force one, WIDTH fills the width. */
    enum ScaleType { FILLSCREEN, AUTO, W16H10, W16H9, W4H3, WIDTH }

    void setScaleType(ScaleType scaleType);
}
