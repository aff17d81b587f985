package com.belbeno.nexpose.nsc.http.tags;

/**
 * Holds the tag libraries of the web server by their prefix.
 */
public interface ITagLibraryContainer
{
	void addLibrary(ITagLibrary library);

	/**
	 * @return the library of the prefix, or null.
	 */
	ITagLibrary getLibrary(String name);

	boolean hasLibrary(String name);

	/**
	 * Drops all libraries.
	 */
	void shutDown();
}
