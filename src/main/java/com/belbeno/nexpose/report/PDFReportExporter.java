package com.belbeno.nexpose.report;

import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports the report document as PDF, with the default styles and image scaling of
 * {@link ITextReportExporter}.
 */
public class PDFReportExporter extends ITextReportExporter
{
    @Override
    protected String getFileExtension()
    {
        return ".pdf";
    }

    @Override
    protected DocWriter createDocWriter(Document doc, OutputStream os)
        throws IOException, DocumentException
    {
        return PdfWriter.getInstance(doc, os);
    }
}
