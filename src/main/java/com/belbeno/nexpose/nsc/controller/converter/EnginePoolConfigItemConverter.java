package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.nsc.controller.EnginePoolConfigItem;

import org.springframework.core.convert.converter.Converter;

/**
 * Makes the scan engine that an engine item of the engine pages describes: its ID (-1 for a new
 * engine), name, address, port and sites. The engine checks the name, address and port.
 */
public class EnginePoolConfigItemConverter implements Converter<EnginePoolConfigItem, ScanEngine> {
    @Override
    public ScanEngine convert(EnginePoolConfigItem item) {
        ScanEngine engine = new ScanEngine(item.getID() == null ? -1 : item.getID(), item.getName(), item.getAddress(), item.getPort());
        if (item.getSites() != null) {
            item.getSites().forEach(engine::addSite);
        }
        return engine;
    }
}
