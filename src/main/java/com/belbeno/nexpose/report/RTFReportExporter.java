/*
 * Supplies the RTF specifics to the shared iText-based exporter: the file extension, an RtfWriter2
 * bound to the document and stream, a style factory built on that writer, and image scaling before
 * placement.
 */
package com.belbeno.nexpose.report;

import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.rtf.RtfWriter2;
import com.belbeno.doc.Graphic;
import com.belbeno.doc.ImageFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class RTFReportExporter extends ITextReportExporter
{
    
    @Override
    protected String getFileExtension()
    {
        return ".rtf";
    }

    @Override
    protected ITextStyleFactory createStyleFactory(DocWriter writer, Locale locale)
    {
        // The cast relies on createDocWriter returning an RtfWriter2.
        RTFStyleFactory styleFactory = new RTFStyleFactory((RtfWriter2) writer);

        styleFactory.registerDefaultStyles(locale);
        
        return styleFactory;
    }

    @Override
    protected DocWriter createDocWriter(Document doc, OutputStream os)
        throws IOException, DocumentException
    {
        RtfWriter2 writer = RtfWriter2.getInstance(doc, os);
        writer.getDocumentSettings().setAlwaysUseUnicode(false);
        writer.getDocumentSettings().setOutputDebugLineBreaks(false);
        writer.getDocumentSettings().setImagePDFConformance(true);
        writer.getDocumentSettings().setWriteImageScalingInformation(true);
                
        return writer;
    }
    
    /**
     * ImageFile graphics go to 90%; others scale by 9600/dpi percent per axis so 96 dpi stays at
     * full size, e.g. 192 dpi gives 50 and 72 dpi gives 133 by integer division; a dpi of 0 or
     * less gives 75%.
     */
    @Override
    protected void scaleImage(Graphic g, Image  image){
        if ((Object) g instanceof ImageFile)
        {
            image.scalePercent(90,90); // not calculated, just scale to 90%
        }
        else
        {
            int dpiX = image.getDpiX();
            int dpiY = image.getDpiY();            
            
            if (dpiX > 0  && dpiY > 0)
            {
                // scale relative to 96 pixels per inch
                if (dpiX != 96 || dpiY != 96)
                {
                    image.scalePercent((9600 / dpiX),(9600 / dpiY));
                }                
            }
            else
            {
                image.scalePercent(75,75);
            }
        }
    }
    
}
