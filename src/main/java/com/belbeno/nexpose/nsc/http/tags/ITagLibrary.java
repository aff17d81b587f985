package com.belbeno.nexpose.nsc.http.tags;

/**
 * A tag library: the tags of one prefix (for example "util" in util:print) and their handler.
 */
public interface ITagLibrary
{
	/**
	 * @return the prefix that names the library.
	 */
	String getName();

	/**
	 * @param tagName the name of a tag of this library.
	 * @return the handler of the tag.
	 * @throws TagException if the library has no such tag.
	 */
	TagHandler lookup(String tagName) throws TagException;
}
