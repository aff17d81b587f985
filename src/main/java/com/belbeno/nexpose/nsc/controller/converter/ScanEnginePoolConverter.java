/*
 * Builds the flat DTO for a scan engine pool by copying its ID, name, engine and site counts and
 * scope. The editable and default flags both come from whether this is the default pool.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.nexpose.engine.ScanEnginePool;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.nsc.controller.dto.ScanEnginePoolDTO;

import org.springframework.core.convert.converter.Converter;

public class ScanEnginePoolConverter implements Converter<ScanEnginePool, ScanEnginePoolDTO> {
    @Override
    public ScanEnginePoolDTO convert(ScanEnginePool scanEnginePool) {
        ScanEnginePoolDTO dto = new ScanEnginePoolDTO();
        dto.setID(scanEnginePool.getID());
        dto.setName(scanEnginePool.getName());
        dto.setEngineCount(scanEnginePool.getScanEngineCount());
        dto.setSiteCount(scanEnginePool.getNumSites());
        dto.setDeletable(true);
        dto.setScope(scanEnginePool.getScope().toString());
        dto.setEditable(!scanEnginePool.isDefaultEnginePool()); // we can not edit default pool
        // The type code is always the pool code, so callers can tell these DTOs apart from ones
        // built for other engine types.
        dto.setEngineTypeCode(ScanEngineType.POOL.getTypeCode());
        dto.setDefaultEnginePool(scanEnginePool.isDefaultEnginePool());
        return dto;
    }
}
