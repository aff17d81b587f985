/*
 * Turns named report style classes into RTF paragraph styles, registers each one with the writer's
 * document settings, and passes a wrapper around it to the parent factory. The names "normal",
 * "h1", "h2" and "h3" are built on RTF's built-in styles. Other names are built from the incoming
 * style's font, but only when it has one. Any other style is handed to the parent unchanged.
 */
package com.belbeno.nexpose.report;

import com.lowagie.text.Font;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfParagraphStyle;

public class RTFStyleFactory extends ITextStyleFactory {


    private RtfWriter2 m_writer;


    public RTFStyleFactory(RtfWriter2 writer) {
        if (writer == null) throw new IllegalArgumentException("writer cannot be null");
        m_writer = writer;
    }


    @Override
    public void registerStyle(String clazz, ITextStyle style) {

        RtfParagraphStyle rtfStyle = null;


        // customize these styles. 1st arg is the name of the style your going to use in document.
        // 2nd arg is base style.

        if (clazz.equals("normal")) {
            // The "normal" class is registered in RTF under the name "Body", so the RTF style name
            // differs from the class key.
            rtfStyle = new RtfParagraphStyle("Body", RtfParagraphStyle.STYLE_NORMAL.getStyleName());
        }
        else if (clazz.equals("h1")) {
            rtfStyle = new RtfParagraphStyle("h1", RtfParagraphStyle.STYLE_HEADING_1.getStyleName());
        }
        else if (clazz.equals("h2")) {
            rtfStyle = new RtfParagraphStyle("h2", RtfParagraphStyle.STYLE_HEADING_2.getStyleName());
        }
        else if (clazz.equals("h3")) {
            rtfStyle = new RtfParagraphStyle("h3", RtfParagraphStyle.STYLE_HEADING_3.getStyleName());
        }
        else if (style.hasFont()) {
            Font f = style.getFont();
            // A font that is already an RTF paragraph style is used only as the named base style,
            // not copied field by field.
            if (f instanceof RtfParagraphStyle) {
                rtfStyle = new RtfParagraphStyle(clazz, ((RtfParagraphStyle) f).getStyleName());
            }
            else {
                // A class name containing "bold" sets the passed-in font object's style to bold
                // before its family, size, style and color are copied.
                if (clazz.contains("bold")) f.setStyle(Font.BOLD);
                rtfStyle = new RtfParagraphStyle(clazz, f.getFamilyname(), (int)f.getSize(), f.getStyle(), f.getColor());
            }
        }


        if (rtfStyle != null) {

            // The incoming font is applied even to the built-in cases, so its color, family, size
            // and style override those of the base heading or normal style.
            applyFontToStyle(style.getFont(), rtfStyle);

            if (style.hasAlignment()) rtfStyle.setAlignment(style.getAlignment());
            if (style.hasLineLeading()) rtfStyle.setLineLeading(style.getLineLeading());

            // The style goes into the writer's document settings so the RTF output can refer to
            // it. The parent then maps clazz to a wrapper around the RTF style rather than to the
            // original.
            m_writer.getDocumentSettings().registerParagraphStyle(rtfStyle);

            ITextStyle s = new ITextStyle(rtfStyle);
            super.registerStyle(clazz, s);
        }
        else {
            // No RTF style could be built, so the original style is kept as given.
            super.registerStyle(clazz, style);
        }
    }


    private void applyFontToStyle(Font f, RtfParagraphStyle style) {
        style.setColor(f.getColor());
        style.setFamily(f.getFamilyname());
        style.setSize(f.getSize());
        style.setStyle(f.getStyle());
    }
}
