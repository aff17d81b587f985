package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;

import java.io.File;
import java.io.IOException;

public class ReportImage
{
    private String m_strImageID = null;
    private SiloID m_siloID = null;
    private String m_imageID = null;
    private File m_imageFile = null;
    private String m_fileExtn = null;

    /**
     * Constructor.
     * @param siloID Silo ID; must not be null or empty.
     * @param imageID Report image ID.
     */
    public ReportImage(SiloID siloID, String imageID)
    {
        if (imageID == null || imageID.isEmpty())
        {
            throw new IllegalArgumentException("Invalid report image ID specified");
        }
        else if (siloID == null || siloID.getID().isEmpty())
        {
            throw new IllegalArgumentException("Invalid report image ID specified");
        }

        /** infer and set image file extension from imageID **/
        setFileExtension(extractImageType(imageID));

        m_siloID = siloID;
        m_imageID = imageID;
    }

    /**
     * Leaves the silo and the extension null, and does no extension check.
     */
    public ReportImage(String imageID)
    {
        if (imageID == null || imageID.isEmpty())
        {
            throw new IllegalArgumentException("Invalid report image ID specified");
        }
        m_imageID = imageID;
    }

    public SiloID getSiloID()
    {
        return m_siloID;
    }

    public String getImageID()
    {
        return m_imageID;
    }

    public File getImageFile()
    {
        return m_imageFile;
    }

    public void setImageFile(File imageFile) throws IOException
    {
        if (imageFile == null)
        {
            throw new IllegalArgumentException("The file cannot be null.");
        }
        else if (!imageFile.isFile() || !imageFile.canRead())
        {
            throw new IllegalArgumentException("The specified file cannot be accessed." + imageFile.getCanonicalPath());
        }
        /** infer and set image file extension from file name **/
        String fileExtn = extractImageType(imageFile.getName());
        setFileExtension(fileExtn);

        m_imageFile = imageFile;
    }

    /**
     * This has the file extension for the image file (png, jpg or jpeg).
     * The extension will not contain the dot ("png", not ".png").
     * @return file extension type.
     */
    public String getFileExtension()
    {
        return m_fileExtn;
    }

    /**
     * Sets the file extension for the image file.
     * Extension will not contain a dot ("png", not ".png")
     * This method will set the file extension and enforce file extension requirements.
     * @param fileExtn file extension
     */
    public void setFileExtension(String fileExtn)
    {
        if (fileExtn == null)
        {
            throw new IllegalArgumentException("File extension cannot be null");
        }
        else
        {
            // Normalized before checking, so " PNG " becomes "png". The suffix test lowercases the
            // ID, so "Chart.JPEG" accepts "jpeg" but rejects "jpg".
            fileExtn = fileExtn.trim().toLowerCase();
            if(!fileExtn.matches("png|jpg|jpeg"))
            {
                throw new IllegalArgumentException("File extension should be .png, .jpg or .jpeg");
            }
            else if (m_imageID != null && !m_imageID.toLowerCase().endsWith(fileExtn))
            {
                throw new IllegalArgumentException("Image type [" + fileExtn + "] is incompatible with image ID " + m_imageID);
            }
        }
        m_fileExtn = fileExtn;
    }

    @Override
    public String toString()
    {
        // Cached on the first call. The silo and ID are set only in the constructors, so the
        // cached value stays accurate.
        if (m_strImageID == null)
        {
            final StringBuilder str = new StringBuilder();

            if ( m_siloID != null )
            {
                str.append(m_siloID.toString());
                str.append(':');
            }

            str.append(m_imageID);

            m_strImageID = str.toString();
        }

        return m_strImageID;
    }

    /**
     * Infers the image type from the given fileName
     * @param fileName  Contains the image type (.png, .jpg, etc)
     * @return  Type of image
     */
    private String extractImageType(String fileName)
    {
        // Uses the last dot: "a.tar.png" gives "png" and ".png" gives "png". Both "image" and
        // "image." throw.
        final int index = fileName.lastIndexOf('.');
        if (index >= 0 && index + 1 != fileName.length())
        {
            return fileName.substring(index + 1, fileName.length());
        }
        throw new IllegalArgumentException("Image type (file extension) must be specified.");
    }
}
