package com.belbeno.nex.container.tomcat;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.core.StandardContext;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the JSP pages that the container compiled for a context before the context starts, so
 * that the pages of an updated console are compiled again.
 */
public class JSPCacheCleanupLifecycleListener implements LifecycleListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JSPCacheCleanupLifecycleListener.class);

	private final Context m_context;

	public JSPCacheCleanupLifecycleListener(Context context)
	{
		m_context = context;
	}

	@Override
	public void lifecycleEvent(LifecycleEvent event)
	{
		if (!Lifecycle.BEFORE_START_EVENT.equals(event.getType()) || !(m_context instanceof StandardContext))
			return;
		String workPath = ((StandardContext)m_context).getWorkPath();
		if (workPath == null)
			return;
		File jspDirectory = new File(workPath, "org/apache/jsp");
		try
		{
			if (jspDirectory.isDirectory())
				FileUtils.deleteDirectory(jspDirectory);
		}
		catch (IOException e)
		{
			LOGGER.warn("Could not delete the compiled JSP pages in {}.", jspDirectory, e);
		}
	}
}
