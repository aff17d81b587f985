package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.Graphic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An exporter that writes the document tree that the report sections build into the report's
 * output file; the pictures of the document are saved as PNG files beside it.
 */
public abstract class DocumentReportExporter extends ReportExporter
{
    /**
     * The number of pictures saved so far, which names the next picture file.
     */
    private int m_graphicCount;

    /**
     * Writes the main document of the report to the output file.
     */
    @Override
    public void export(ILegacyReportCreationContext context) throws IOException, ReportException
    {
        export(context, context.getMainDoc(), getOuputFile(context));
    }

    /**
     * Writes the document to the file.
     */
    protected abstract void export(ILegacyReportCreationContext context, Document document, File file)
        throws FileNotFoundException, IOException, ReportException;

    /**
     * Saves the picture of the graphic as a PNG file in the export directory, beside the report
     * file, where the report's links and the ad hoc report's attachments find it.
     *
     * @return the file written
     * @throws IOException if the graphic has no picture or the file cannot be written
     */
    protected File saveGraphic(Graphic graphic) throws IOException
    {
        BufferedImage image = graphic.getImage();
        if (image == null)
            throw new IOException("The graphic " + graphic.getName() + " has no picture.");
        File file = new File(m_exportDir, "graphic" + (++m_graphicCount) + ".png");
        file.getParentFile().mkdirs();
        if (!ImageIO.write(image, "png", file))
            throw new IOException("No PNG writer for the graphic " + graphic.getName() + ".");
        return file;
    }

    /**
     * @return the path of the file relative to the export directory, with '/' separators, as a
     *         link in the report names it.
     */
    protected String getRelativeFilePath(File file)
    {
        return m_exportDir.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
    }
}
