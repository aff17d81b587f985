/*
 * Records historical data for the default silo against one date: first the daily site and asset
 * group membership, then the daily asset, site and asset group history. Both steps run in order
 * inside a single synchronous admin task bound to the default silo. Elapsed time is logged after
 * each step. Any failure, including an unparseable date, is caught, logged and returned to the
 * console as text instead of being thrown.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RecordHistoryCommand extends ConsoleCommand {

    public RecordHistoryCommand() {
        // The pattern requires exactly one non-blank token after "history", which is captured as
        // the date group.
        super("^\\s*record \\s*history\\s+(?<date>[\\S]+)\\s*$",
              "record history <MM-dd-yyyy>",
              "Instructs to record historical information (assets, groups, sites) against a particular date or current date if not date specified",
              false);
    }

    @Override 
    public String execute(final Map<String, String> formalParameters) throws CommandExecutionException {

    	final String dateString = formalParameters.get("date");
    	try {
    		new AdminSiloTask("record history", SiloID.DEFAULT_SILO_ID, () -> {
    			// A missing date falls back to the current time. SimpleDateFormat is lenient by
    			// default, so an out-of-range month or day rolls over into the next year or month
    			// instead of failing. Text that does not match the pattern raises ParseException,
    			// which reaches the catch block below.
    			Date currentDate = dateString == null ? new Date() : new SimpleDateFormat("MM-dd-yyyy").parse(dateString);
    	        final AssetService assetService = NexsharedAvoidUsingMeBeanProvider.getAssetService();
    	        // The start time is taken once, before both steps. The second log line therefore
    	        // reports the combined time of both steps. Dividing by 1000 truncates to whole
    	        // seconds, so 2500 ms is logged as 2 seconds.
    	        final long startCurrentSilo = System.currentTimeMillis();
    	        assetService.createAssetMembershipEntry(currentDate);
    	        LoggerConstants.DEFAULT_LOGGER.info("Finished recording daily site and asset group membership data for {} silo in {}.",
    	        		SiloID.DEFAULT_SILO_ID,
    	                TimeUtils.hms((System.currentTimeMillis() - startCurrentSilo) / 1000));

    	        assetService.createAssetHistoryEntry(currentDate);
    	        LoggerConstants.DEFAULT_LOGGER.info("Finished recording daily history for assets, sites and asset groups for {} silo in {}.",
    	        		SiloID.DEFAULT_SILO_ID,
    	                TimeUtils.hms((System.currentTimeMillis() - startCurrentSilo) / 1000));

    	        return null;
    	    }).runSynchronously();
    		return "Record history command was successful.";
    	} 
    	catch (Throwable t) {
    		LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the record history command.", t);
    		// If the throwable has no message, the string concatenation appends the text "null".
    		return "There was an error executing this command.\n\nThe following error occured:\n\n" + t.getMessage();
	    }
    }
    
}
