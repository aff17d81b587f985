package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;
import com.belbeno.nexpose.nsc.http.tags.TagException;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class that handles the File Clean up handler in the maintenance mode. This
 * is a singleton class.
 * 
 */
public class FileCleanUpTaskHandler extends BaseTagHandler implements IMaintenanceModeHandler
{
	/**
	 * The attribute to specify if the file clean up succeded or not.
	 */
	private boolean m_succeded;
	/**
	 * The static instance of this class
	 */
	private static FileCleanUpTaskHandler ms_fileCleanUpTaskHandler;

	/**
	 * Returns the files clean up task handler object
	 * 
	 * @return the reference to the FileCleanUpTaskHandler.
	 */
	public static synchronized FileCleanUpTaskHandler getInstance()
	{
		// Synchronized so that concurrent first calls still create only one shared instance.
		if (ms_fileCleanUpTaskHandler == null)
		{
			ms_fileCleanUpTaskHandler = new FileCleanUpTaskHandler();
		}
		return ms_fileCleanUpTaskHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void processCmd(Tag a_tag,
										HttpServletRequest a_req, HttpServletResponse a_res) throws TagException, IOException
	{
		// Both entry points ignore the tag and request and write the same result element built
		// from the flag.
		Writer out = a_res.getWriter();
		writeResponse(out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized	void processCmd(HttpServletRequest a_req,
				HttpServletResponse a_res) throws IOException
	{
		Writer out = a_res.getWriter();
		writeResponse(out);
	}

	/**
	 * private constructor
	 */
	private FileCleanUpTaskHandler()
	{
		
	}
	
	/**
	 * Writes the result element with the success flag to the given writer.
	 * 
	 * @param a_out
	 *            the writer to write the response to
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	private void writeResponse(Writer a_out) throws IOException
	{
		// The response is an empty result element whose only attribute is the flag, as "true" or
		// "false".
		String succ = m_succeded ? "true" : "false";
		a_out.write("<result ");
		writeAttrEscaped(a_out, "succeded", succ);
		a_out.write(" />");
		// Flushed here so the element is sent before processCmd returns.
		a_out.flush();
	}
}
