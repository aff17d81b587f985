package com.belbeno.doc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An inline picture read from an image file (PNG, JPEG, GIF or BMP).
 */
public class ImageFile extends InlineImage
{
    private static final long serialVersionUID = 1L;

    private final File m_file;
    private final transient BufferedImage m_image;

    /**
     * Reads the picture; a file that is not a known image gives an element without a picture.
     */
    public ImageFile(File file) throws IOException
    {
        m_file = file;
        m_image = ImageIO.read(file);
        setTitle(file.getName());
    }

    public File getFile()
    {
        return m_file;
    }

    /**
     * Returns the picture, or null when the file is not a known image.
     */
    @Override
    public BufferedImage getImage()
    {
        return m_image;
    }

    @Override
    public int getWidth()
    {
        return m_image == null ? 0 : m_image.getWidth();
    }

    @Override
    public int getHeight()
    {
        return m_image == null ? 0 : m_image.getHeight();
    }
}
