package com.belbeno.nexpose.maintenance;

import com.belbeno.nex.system.db.DBConfig;

/**
 * <p>
 * This class manages reconfiguration of the database through an {@link IDBConfigHandler}.
 *
 */
public class DBConfigTask extends BaseTask
{
    /**
     * Wraps a database restart through the handler. A failure is recorded as the cause instead of
     * being thrown.
     */
    private IDBConfigHandler m_handler; // the handler that performs reconfiguration

    /**
     * Create the database reconfiguration task wrapper using an injected method of communication. For minimal risk, non-localized strings should be passed in.
     *
     * @param handler       The method of communication with the DB
     * @param causeMsg      The reason we're here attempting to start a database reconfiguration
     * @param cause         An exception, if available
     */
    public DBConfigTask(IDBConfigHandler handler, String causeMsg, Exception cause)
    {
        super("Reconfigure the NeXpose database", causeMsg, cause);  // unlocalized description
        m_handler = handler;
    }

    /**
     * Reconfigures the database according to the passed new configuration.
     *
     * @param config    The new config
     * @return          Whether the reconfiguration received an immediate success response. Throwing an exception counts as a failure.
     */
    public boolean restart(DBConfig config)
    {
        try
        {
            m_handler.restart(config);
        }
        catch (Exception ex)
        {
            // Any exception, including runtime ones, replaces the constructor's cause. The cause
            // text is left as it was.
            m_cause = ex;
            return false;
        }

        return true;
    }

    /**
     * Reconfigures the database using the last known configuration.
     *
     * @return      Whether the reconfiguration received an immediate success response. Throwing an exception counts as a failure.
     */
    public boolean restart()
    {
        try
        {
            m_handler.restart();
        }
        catch (Exception ex)
        {
            m_cause = ex;
            return false;
        }

        return true;
    }
}
