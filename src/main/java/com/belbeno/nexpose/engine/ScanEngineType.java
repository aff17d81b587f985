package com.belbeno.nexpose.engine;

/**
 * The kinds of scan engine. The type code is the value stored in the engine's type column.
 */
public enum ScanEngineType
{
    /** An ordinary scan engine. */
    STANDARD("S"),
    /** A pool of scan engines. */
    POOL("P"),
    /** An engine that scans through the VMware endpoint security interface. */
    VMWARE_EPSEC("V"),
    /** An engine in a cloud account that may scan only the assets of that account. */
    AWS_RESTRICTED("A");

    private final String m_typeCode;

    ScanEngineType(String typeCode)
    {
        m_typeCode = typeCode;
    }

    public String getTypeCode()
    {
        return m_typeCode;
    }

    /**
     * @param typeCode A stored type code.
     * @return the type of that code; {@link #STANDARD} for a null code.
     * @throws IllegalArgumentException if no type has that code.
     */
    public static ScanEngineType getScanEngineType(String typeCode)
    {
        if (typeCode == null)
            return STANDARD;
        for (ScanEngineType type : values())
        {
            if (type.m_typeCode.equals(typeCode))
                return type;
        }
        throw new IllegalArgumentException("Unknown scan engine type code: " + typeCode);
    }
}
