/*
 * Loads font files from a directory tree once, on the first getAllFonts call, and keeps them in a
 * map keyed by font name. Subdirectories are searched recursively, and files that fail to load are
 * logged and skipped.
 */
package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class ReportFontService
{
	private File fontDirectory;
	private HashMap<String, Font> fonts;
	
	public ReportFontService(final File fontDirectory)
	{
		this.fontDirectory = (File) Contracts.nonNullValue(fontDirectory, "report font directory");
	}
	
	public Collection<Font> getAllFonts()
	{
		this.initialize();
		return this.fonts.values();
	}
	
	private void initialize()
	{
		// The map is created before listing, so an unlistable directory leaves it empty and it is
		// never retried.
		if (this.fonts == null)
		{
			this.fonts = new HashMap<String, Font>();
			File[] files = this.fontDirectory.listFiles();
			if (files == null)
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Report font directory file is not a directory, no fonts were loaded");
				return;
			}
			this.loadFonts(files);
		}
	}
	
	private void loadFonts(final File[] files)
	{
		// A subdirectory that cannot be listed yields null.
		if (files == null)
			return;
		for (final File file : files)
		{
			if (file.isDirectory())
				this.loadFonts(file.listFiles());
			else if (file.getName().endsWith(".otf") || file.getName().endsWith(".ttf"))
			{
				try
				{
					// Every accepted file is parsed as TrueType; a later file with the same font
					// name replaces the earlier one.
					final Font nextFont = Font.createFont(Font.TRUETYPE_FONT, file);
					this.fonts.put(nextFont.getFontName(), nextFont);
				}
				catch (final FontFormatException | IOException e)
				{
					LoggerConstants.DEFAULT_LOGGER.warn("Failed to load font " + file.getName());
				}
			}
		}
	}
}
