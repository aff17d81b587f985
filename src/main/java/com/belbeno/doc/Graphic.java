package com.belbeno.doc;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A document element that shows a picture.
 */
public interface Graphic extends IDocElement
{
    /**
     * Returns the picture, or null when it cannot be had.
     */
    BufferedImage getImage() throws IOException;

    /**
     * Returns the width in pixels.
     */
    int getWidth();

    /**
     * Returns the height in pixels.
     */
    int getHeight();
}
