package com.belbeno.nexpose.report;

import com.lowagie.text.Element;
import com.lowagie.text.Font;

/**
 * An object to hold an iText font, alignment, and other properties that can be passed around easily.
 * 
 */
public class ITextStyle {
	/** Set the line leading to be unset */
	public static final int UNDEFINED_LINE_LEADING = -1;

	/** The font to use */
	private Font m_font;
	/** The alignment */
	private int m_align;
	/** The line leading */
	private int m_leading;

	/**
	 * Create a new style entry, with no forced alignment
	 * 
	 * @param font
	 *            Shared font instance to use in this style
	 */
	public ITextStyle(final Font font) {
		// ALIGN_UNDEFINED and UNDEFINED_LINE_LEADING mean the style leaves the element's own
		// settings alone.
		this(font, Element.ALIGN_UNDEFINED, UNDEFINED_LINE_LEADING);
	}

	/**
	 * Create a new style entry
	 * 
	 * @param font
	 *            Shared font instance to use in this style
	 * @param align
	 *            The alignment to use, or Element.ALIGN_UNDEFINED for none
	 */
	public ITextStyle(final Font font, final int align) {
		this(font, align, UNDEFINED_LINE_LEADING);
	}

	/**
	 * Create a new style entry
	 * 
	 * @param font
	 *            Shared font instance to use in this style
	 * @param align
	 *            The alignment to use, or Element.ALIGN_UNDEFINED for none
	 * @param leading
	 *            The leading to use for this face
	 */
	public ITextStyle(final Font font, final int align, final int leading) {
		// The font is kept by reference, so changing it affects every style that shares it.
		m_font = font;
		setAlignment(align);
		setLineLeading(leading);
	}

	/**
	 * Get the font being used
	 * 
	 * @return The font
	 */
	public Font getFont() {
		return m_font;
	}

	/**
	 * Set the font to use
	 * 
	 * @param font
	 *            The font to use, or null for no font
	 */
	public void setFont(final Font font) {
		m_font = font;
	}

	/**
	 * Whether or not a font is defined
	 * 
	 * @return True if so
	 */
	public boolean hasFont() {
		// A null font means the style sets no font.
		return getFont() != null;
	}

	/**
	 * Set the alignment to use
	 * 
	 * @param val
	 *            The alignment to use, or Element.ALIGN_UNDEFINED for none
	 */
	public void setAlignment(final int val) {
		m_align = val;
	}

	/**
	 * Get the alignment
	 * 
	 * @return The alignment, or Element.ALIGN_UNDEFINED for none
	 */
	public int getAlignment() {
		return m_align;
	}

	/**
	 * Whether or not an alignment is defined
	 * 
	 * @return True if so
	 */
	public boolean hasAlignment() {
		return getAlignment() != Element.ALIGN_UNDEFINED;
	}

	/**
	 * Set the leading to use
	 * 
	 * @param leading
	 *            The leading to use, or ITextStyle.UNDEFINED_LINE_LEADING
	 */
	public void setLineLeading(final int leading) {
		m_leading = leading;
	}

	/**
	 * Get the line leading
	 * 
	 * @return The line leading, or UNDEFINED_LINE_LEADING
	 */
	public int getLineLeading() {
		return m_leading;
	}

	/**
	 * Whether the line leading is set to a non-default value
	 * 
	 * @return True if the line leading is not
	 *         UNDEFINED_LINE_LEADING
	 */
	public boolean hasLineLeading() {
		// Only -1 means unset; any other value, including 0, counts as a set leading.
		return getLineLeading() != UNDEFINED_LINE_LEADING;
	}
}
