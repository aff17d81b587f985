package com.belbeno.nexpose.engine;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.scan.IScanManager;

/**
 * We found the object, but it's not a scan engine, so we can't ask it these things.
 */
public class NotAnEngineException extends Exception {
    private static final String OBJECT_WITH_ID = "Object with ID ";
    private static final String IT_IS_A = " is not a scan engine; it is an instance of ";
    private static final String PERIOD = ".";

    /**
     * Both arguments must be non-null, because the message is built from each of them.
     */
    public NotAnEngineException(final EngineID id, final IScanManager manager) {
        super(makeCause(id, manager));
    }

    /**
     * The message ends with manager.getClass().toString(), which begins with "class " or
     * "interface ".
     */
    private static String makeCause(final EngineID id, final IScanManager manager) {
        StringBuilder buf = new StringBuilder(OBJECT_WITH_ID);
        buf.append(id.toString());
        buf.append(IT_IS_A);
        buf.append(manager.getClass().toString());
        buf.append(PERIOD);
        return buf.toString();
    }
}
