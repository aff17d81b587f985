/*
 * A checked exception signalling that no engine matches a given EngineID, with its message built
 * from that ID.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nex.nsc.engine.EngineID;

public class EngineNotFoundException extends Exception
{
    private static final String NO_ENGINE_FOUND = "No engine found for ID ";
    private static final String PERIOD = ".";

    /** Serial Version UID*/
    private static final long serialVersionUID = -3512886702498332469L;

    /** Constructor providing EngineID for exception cause. */
    public EngineNotFoundException(EngineID engineID)
    {
        super(makeCause(engineID));
    }

    private static String makeCause(EngineID engineID)
    {
        StringBuilder cause = new StringBuilder();
        // If the ID's toString gives 7, the message is "No engine found for ID 7."; a null ID
        // throws NullPointerException during construction.
        cause.append(EngineNotFoundException.NO_ENGINE_FOUND).append(engineID.toString()).append(EngineNotFoundException.PERIOD);

        return cause.toString();
    }
}
