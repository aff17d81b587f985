package com.belbeno.nex.container.tomcat.session;

import org.apache.catalina.session.StandardManager;

/**
 * The manager of the sessions of the console's web context.
 */
public abstract class ContainerManager extends StandardManager
{
}
