package com.belbeno.nexpose.nsc.scan.log;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IDataOriginFactory;

import java.nio.file.Path;
import java.util.Date;

/**
 * An implementation of the {@link IDataOriginFactory} that creates {@link DataOrigin}s for a
 * particular scan log importing process.
 */
public class ScanLogImportDataOriginFactory implements IDataOriginFactory {
    private long m_id;
    private Path m_path;

    /**
     * Constructor.
     *
     * @param id {@link DataOrigin} ID.
     * @param path Path of the scan origin for a particular importing process.
     */
    public ScanLogImportDataOriginFactory(long id, Path path) {
        m_id = id;
        // The path is required because newInstance calls toString on it. The ID is not checked.
        m_path = Contracts.nonNullValue(path, "scan log import path");
    }

    /**
     * Creates a data origin for this import process.
     *
     * @param time time at which the origin was created
     *
     * @return data origin instance
     */
    @Override
    public DataOrigin newInstance(Date time) {
        // Every origin from one factory has the same ID, type and path. Only the creation time
        // differs between calls.
        return new DataOrigin(m_id, "SCAN-LOG-IMPORT", m_path.toString(), time);
    }
}
