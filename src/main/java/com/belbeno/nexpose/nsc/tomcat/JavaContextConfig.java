package com.belbeno.nexpose.nsc.tomcat;

import org.apache.catalina.startup.ContextConfig;
import org.xml.sax.InputSource;

/**
 * Tomcat ContextConfig which does nothing with the global or context specific xml sources.
 * 
 */
public class JavaContextConfig extends ContextConfig
{
  /**
   * {@inheritDoc}
   * 
   * @return null
   */
  @Override
  protected InputSource getGlobalWebXmlSource()
  {
    // Null means no global web.xml is parsed.
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @return null
   */
  @Override
  protected InputSource getContextWebXmlSource()
  {
    // Null also skips the context-level web.xml.
    return null;
  }
}
