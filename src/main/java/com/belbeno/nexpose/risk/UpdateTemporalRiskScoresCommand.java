/*
 * Console command that triggers the temporal risk score update for one silo and reports the
 * outcome as text. The optional trailing token names the silo, and the default silo is used when
 * the siloID entry is missing or empty. The update runs inside an admin task for that silo.
 * setRiskService must be called before execute runs.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.Map;

/**
 * Console command used to update the temporal risk scores
 */
public class UpdateTemporalRiskScoresCommand extends ConsoleCommand
{
    private RiskService m_riskService;

    public UpdateTemporalRiskScoresCommand()
    {
        super("^\\s*update\\s+temporal\\s+risk\\s*(?<siloID>[^\\s]*)?$",
                "update temporal risk [<silo-id>]",
                "Triggers the update of the temporal risk scores.",
                false);
    }
    
    /**
     * @param riskService the riskService to set
     */
    public void setRiskService(RiskService riskService)
    {
        m_riskService = riskService;
    }

    /* (non-Javadoc)
     * @see com.belbeno.nex.cmd.ConsoleCommand#execute(java.util.Map)
     */
    @Override
    public String execute(Map<String, String> parameterMap) throws CommandExecutionException
    {
        try
        {
            String siloIDString = parameterMap.get("siloID");
            // A null check comes first so that isEmpty is only called on a real string; both cases
            // fall back to SiloID.DEFAULT_SILO_ID.
            final SiloID siloID = siloIDString == null || siloIDString.isEmpty() ? SiloID.DEFAULT_SILO_ID : new SiloID(siloIDString);
            new AdminSiloTask("DiagGetDatabaseStatistics", siloID, () -> {
                m_riskService.updateTemporalRiskScores();
                return null;
            }).runSynchronously();
            return "Successfully updated temporal risk scores";
        }
        catch(Throwable error)
        {
            // Every Throwable is logged and turned into a failure message rather than rethrown, so
            // callers receive a string either way.
            LoggerConstants.DEFAULT_LOGGER.error(error.getLocalizedMessage(), error);
            return "Failed to update temporal risk scores";
        }
    }
}
