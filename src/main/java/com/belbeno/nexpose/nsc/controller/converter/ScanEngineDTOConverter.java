package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.nsc.controller.dto.ScanEngineDTO;

import org.springframework.core.convert.converter.Converter;

/**
 * Makes the engine item that the engine list of the engine pages shows. As on the engine pages, a
 * virtual engine shows no address, and only an engine whose fields can be edited can be deleted.
 */
public class ScanEngineDTOConverter implements Converter<ScanEngine, ScanEngineDTO> {
    @Override
    public ScanEngineDTO convert(ScanEngine engine) {
        ScanEngineDTO dto = new ScanEngineDTO();
        dto.setID(engine.getID());
        dto.setName(engine.getName());
        dto.setAddress(engine.isVirtual() ? "" : engine.getAddress());
        dto.setPort(engine.getPort());
        dto.setHostedEngine(engine.isHosted());
        dto.setSiteCount(engine.getNumSites());
        dto.setOS(engine.getOS());
        dto.setStatus(engine.getStatusString());
        dto.setLastUpdateID(engine.getLastUpdateID());
        dto.setLastUpdateDate(engine.getLastUpdateDate());
        dto.setLastRefreshTime(Long.toString(engine.getLastRefreshTime()));
        dto.setEditable(true);
        dto.setFieldsEditable(engine.isFieldsEditable());
        dto.setDeletable(engine.isFieldsEditable());
        dto.setScope(engine.getScope().toString());
        dto.setEngineTypeCode(engine.getEngineType().getTypeCode());
        dto.setEngineVersion(engine.getEngineVersion());
        dto.setEngineContentUpdateData(engine.getEngineContentUpdateData());
        dto.setEngineDynamicContentUpdateData(engine.getEngineDynamicContentUpdateData());
        dto.setEngineProductUpdateData(engine.getEngineProductUpdateData());
        return dto;
    }
}
