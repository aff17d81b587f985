package com.belbeno.nexpose.nsc.http.tags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tag library container of the console: one instance, shared by the configurer that fills
 * it, the page parser and the tag invoker.
 */
public final class BasicTagLibraryContainer implements ITagLibraryContainer
{
	private static final BasicTagLibraryContainer ms_instance = new BasicTagLibraryContainer();

	private final Map<String, ITagLibrary> m_libraries = new ConcurrentHashMap<String, ITagLibrary>();

	private BasicTagLibraryContainer()
	{
	}

	public static BasicTagLibraryContainer getInstance()
	{
		return ms_instance;
	}

	public void addLibrary(ITagLibrary library)
	{
		m_libraries.put(library.getName(), library);
	}

	public ITagLibrary getLibrary(String name)
	{
		return name == null ? null : m_libraries.get(name);
	}

	public boolean hasLibrary(String name)
	{
		return name != null && m_libraries.containsKey(name);
	}

	public void shutDown()
	{
		m_libraries.clear();
	}
}
