/*
 * Gives callers access to an IEngineInfoService for querying scan engine information.
 */
package com.belbeno.nexpose.engine;

public interface IEngineInfoServiceProvider {
    public IEngineInfoService getEngineInfoService();
}
