package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.nexpose.nsc.web.cache.WebCache;
import com.belbeno.nexpose.nsc.web.config.MVCConfig;

import org.junit.jupiter.api.Test;

/**
 * The "show web cache statistics" console command, matched and run as the console runs a typed command,
 * over the web cache that the web configuration builds with caching enabled.
 */
class ShowWebCacheStatisticsCommandTest
{
	/**
	 * The cached resources are listed in order, with the hits and misses of the reads; a line without
	 * the statistics is not the command.
	 */
	@Test
	void listsTheCachedResourcesAndTheirHitRates() throws Exception
	{
		String property = "com.belbeno.nexpose.nsc.web.cache";
		System.setProperty(property, "true");
		try
		{
			WebCache cache = new MVCConfig().webCache();
			cache.put("/js/app.js", "app()");
			cache.put("/css/app.css", "body{}");
			cache.get("/css/app.css");
			cache.get("/css/app.css");
			cache.get("/css/missing.css");

			ShowWebCacheStatisticsCommand command = new ShowWebCacheStatisticsCommand(cache);
			assertNull(command.match("show web cache"));
			assertEquals("Cached Enabled: true\nCached Resources: \n\t/css/app.css=>body{}\n\t/js/app.js=>app()\n"
				+ "\nCache Statistics: \n\tSize: 2, Hit Count: 2 (66.67%), Miss Count: 1 (33.33%), Evictions: 0",
				command.execute(command.match("showwebcachestatistics")));
		}
		finally
		{
			System.clearProperty(property);
		}
	}
}
