package com.belbeno.nexpose.nsc.controller;

import net.sf.json.JsonConfig;
import net.sf.json.util.CycleDetectionStrategy;

/**
 * Base of the controllers that answer the console's pages with JSON.
 */
public abstract class AjaxController extends BaseController
{
    /**
     * @return the JSON configuration of a page of rows: an object met again on its own path is
     * left out rather than failing the answer.
     */
    protected JsonConfig getJsonConfigObject()
    {
        JsonConfig config = new JsonConfig();
        config.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
        return config;
    }
}
