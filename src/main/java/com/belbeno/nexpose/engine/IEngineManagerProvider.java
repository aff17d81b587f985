/*
 * Gives callers access to the IEngineManager used to manage scan engines.
 */
package com.belbeno.nexpose.engine;

public interface IEngineManagerProvider {
    public IEngineManager getEngineManager();
}
