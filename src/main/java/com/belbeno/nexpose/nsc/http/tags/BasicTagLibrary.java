package com.belbeno.nexpose.nsc.http.tags;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A tag library whose tags are all handled by one handler class, named in the taglib
 * configuration. The handler is created once, or taken from the class's static getInstance() when
 * it is a singleton, and serves each tag of the library by its name.
 */
public class BasicTagLibrary implements ITagLibrary
{
	private final String m_name;
	private final TagHandler m_handler;

	/**
	 * @param prefix the prefix of the library's tags.
	 * @param handlerClassName the fully qualified name of the library's {@link TagHandler}.
	 * @throws TagException if the handler cannot be created.
	 */
	public BasicTagLibrary(String prefix, String handlerClassName) throws TagException
	{
		if (null == prefix || prefix.isEmpty())
		{
			throw new IllegalArgumentException("tag library prefix was null or empty");
		}
		m_name = prefix;
		try
		{
			m_handler = (TagHandler)createHandler(Class.forName(handlerClassName));
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new TagException("Cannot create the handler " + handlerClassName + " of tag library " + prefix, e);
		}
	}

	private static Object createHandler(Class<?> handlerClass) throws ReflectiveOperationException
	{
		for (Method method : handlerClass.getMethods())
		{
			if ("getInstance".equals(method.getName()) && method.getParameterCount() == 0 && Modifier.isStatic(method.getModifiers()))
			{
				return method.invoke(null);
			}
		}
		return handlerClass.getDeclaredConstructor().newInstance();
	}

	public String getName()
	{
		return m_name;
	}

	public TagHandler lookup(String tagName) throws TagException
	{
		return m_handler;
	}
}
