/*
 * Finds the registered partially-deleted-sites resumable task and resumes it, either on every silo
 * or on a single silo. The all-silos path runs only when there is no current silo, no request user
 * and no silo argument. On the single-silo path, the chosen silo's existence is checked through an
 * admin task in the default silo, unless it is the current silo. The task found is kept in a field
 * that both run helpers read, so execute must set it before calling them. Failures become console
 * messages rather than exceptions.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tasks.RemovePartiallyDeletedSitesTask;
import com.belbeno.nexpose.task.IResumableTask;

import java.util.Map;

/**
 * Console command to manually remove partially deleted sites.
 */
public class RemovePartiallyDeletedSitesCommand extends ConsoleCommand {

    public RemovePartiallyDeletedSitesCommand() {
        // The silo group may match zero characters, so an omitted silo ID yields an empty string
        // rather than no match.
        super("^\\s*remove\\s*partially deleted sites\\s*(?<siloID>[^\\s]*)$",
              "remove partially deleted sites [<silo-id>]",
              "Remove partially deleted sites.",
              true);
    }

    @Override
    public String execute(final Map<String, String> formalParameters) throws CommandExecutionException {

        final String siloIDValue = formalParameters.get("siloID");

        final SiloID systemSiloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        final User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();

        // Get the remove partially deleted sites task.
        m_task = getRemovePartiallyDeletedSitesTask();
        if (m_task == null) {
            return "Unable to retrieve the task to remove partially deleted sites.";
        }

        final String message;

        // For example, a console session with no silo context, no user and no argument resumes on
        // all silos. Supplying any silo argument always takes the single-silo path.
        if (systemSiloID == null && user == null && siloIDValue.isEmpty()) {
            // Run on all silos.
            message = runTaskOnAllSilos();
        } else {
            // Run on one silo.
            message = runTaskOnSilo(siloIDValue, systemSiloID);
        }

        return message;
    }

    /**
     * Returns the first matching bean in iteration order, or null when none is registered.
     */
    private RemovePartiallyDeletedSitesTask getRemovePartiallyDeletedSitesTask() {
        RemovePartiallyDeletedSitesTask resumableTask = null;

        for (final IResumableTask task : NSCAvoidUsingMeBeanProvider.getResumableTaskBeans()) {
            if (task instanceof RemovePartiallyDeletedSitesTask) {
                resumableTask = (RemovePartiallyDeletedSitesTask)task;
                break;
            }
        }

        return resumableTask;
    }

    /**
     * The success text is set before the resume call and is replaced if anything throws. Any
     * IllegalArgumentException is reported as a missing silo, including one raised by the resume
     * call itself.
     */
    private String runTaskOnSilo(final String siloIDValue, final SiloID systemSiloID) {
        String message;

        try {
            final SiloID siloID = getSiloID(siloIDValue, systemSiloID);
            message = "Removing partially deleted sites for silo "+siloID.getID()+
                      ". Check nsc.log for more information.";
            m_task.resumeTaskOnSilo(siloID);
        } catch (IllegalArgumentException e) {
            message = "SiloID does not exist: "+siloIDValue;
            LoggerConstants.DEFAULT_LOGGER.warn("SiloID does not exist: {}", siloIDValue, e);
        } catch (Throwable t) {
            message = "Unable to remove partially deleted sites. Check nsc.log for more information.";
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to remove partially deleted sites.", t);
        }

        return message;
    }

    /**
     * Only Exception is caught here, so an Error thrown by resumeTask propagates out of execute.
     */
    private String runTaskOnAllSilos() {
        String message = "Removing partially deleted sites on all silos. Check nsc.log for more information.";

        try {
            m_task.resumeTask();
        } catch (Exception e) {
            message = "Unable to remove partially deleted sites on all silos. "+
                      "Check nsc.log for more information.";
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to remove partially deleted sites on all silos.", e);
        }

        return message;
    }

    private SiloID getSiloID(final String siloIDValue, final SiloID systemSiloID)
            throws Throwable {
        // If a silo ID has been provided, create a SiloID object for it, otherwise use the current silo ID.
        final SiloID siloID = (siloIDValue == null || siloIDValue.isEmpty()) ? systemSiloID :
                              new SiloID(siloIDValue);

        // The current silo is assumed to exist, so only a different silo costs a repository
        // lookup. That lookup runs in the default silo and its result is cast to Boolean.
        if (!siloID.equals(systemSiloID)) {
            if (!((Boolean)new AdminSiloTask("remove-partially-deleted-sites-verify-silo-"+siloIDValue,
                                             SiloID.DEFAULT_SILO_ID,
                                             () -> NexsharedAvoidUsingMeBeanProvider.getSiloRepository().siloExists(siloID))
                    .runSynchronously())) {
                throw new IllegalArgumentException("The specified silo identifier does not exist.");
            }
        }

        return siloID;
    }

    /**
     * Reassigned on every execute call and read by runTaskOnSilo and runTaskOnAllSilos.
     */
    private RemovePartiallyDeletedSitesTask m_task;
}
