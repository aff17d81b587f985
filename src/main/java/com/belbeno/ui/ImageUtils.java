package com.belbeno.ui;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * Image file helpers.
 */
public final class ImageUtils
{
    /** The resolution of an image file that does not give one. */
    public static final int DEFAULT_DPI = 96;

    /**
     * Returns the horizontal (x) and vertical (y) resolution of the image file in dots per inch,
     * from its standard image metadata; {@link #DEFAULT_DPI} for what it does not give.
     */
    public static Point getDpi(File file) throws IOException
    {
        Point dpi = new Point(DEFAULT_DPI, DEFAULT_DPI);
        try (ImageInputStream in = ImageIO.createImageInputStream(file))
        {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext())
                return dpi;

            ImageReader reader = readers.next();
            try
            {
                reader.setInput(in);
                IIOMetadata metadata = reader.getImageMetadata(0);
                if (metadata == null || !metadata.isStandardMetadataFormatSupported())
                    return dpi;

                IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree("javax_imageio_1.0");
                dpi.x = dotsPerInch(root.getElementsByTagName("HorizontalPixelSize"), dpi.x);
                dpi.y = dotsPerInch(root.getElementsByTagName("VerticalPixelSize"), dpi.y);
            }
            finally
            {
                reader.dispose();
            }
        }
        return dpi;
    }

    /**
     * Turns a pixel size in millimetres into dots per inch.
     */
    private static int dotsPerInch(NodeList nodes, int fallback)
    {
        if (nodes.getLength() == 0)
            return fallback;

        float millimetres = Float.parseFloat(((IIOMetadataNode)nodes.item(0)).getAttribute("value"));
        return millimetres > 0 ? Math.round(25.4f / millimetres) : fallback;
    }

    private ImageUtils()
    {
    }
}
