package com.belbeno.framework.plugin;

/**
 * Knows the handlers of the test types of vulnerability checks.
 */
public interface IHandlerManager
{
   /**
    * @return whether tests of the type have a handler.
    */
   boolean isHandled(String testType);
}
