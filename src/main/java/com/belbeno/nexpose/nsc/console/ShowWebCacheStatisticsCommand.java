/*
 * Console command that prints a text report of the web cache. The report shows whether web caching
 * is enabled, every cached entry as sorted "key=>value" lines, then size, hit and miss counts with
 * percentages, and evictions taken from Guava CacheStats. The Cache is read fresh from the
 * WebCache on each execute call.
 */
package com.belbeno.nexpose.nsc.console;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.nexpose.nsc.web.cache.WebCache;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Console command for showing web cache statistics
 */
public class ShowWebCacheStatisticsCommand extends ConsoleCommand {

    private WebCache m_webCache;

    public ShowWebCacheStatisticsCommand(WebCache cache) {
        // Each \s* lets the words run together or be spaced, so "showwebcachestats" and "show web
        // cache statistics" both match.
        super("^\\s*show\\s*web\\s*cache\\s*stat(istic)?s$", "show web cache stat(istic)s", "Outputs summary information for caching statistics of the web cache.", false);
        m_webCache = Contracts.nonNullValue(cache, "web cache");
    }

    /**
     * Executes the command
     * @param properties The parameters for this command
     * @return The message to be outputted
     * @throws com.belbeno.nex.cmd.CommandExecutionException Throw an exception if the command fails
     */
    @Override
    public String execute(Map<String, String> properties) throws CommandExecutionException {
        Cache<?, ?> cache = m_webCache.getCache();
        CacheStats cacheStats = cache.stats();
        StringBuilder sb = new StringBuilder();

        sb.append("Cached Enabled: ").append(EnvironmentConfig.webCachingEnabled()).append("\n");
        sb.append("Cached Resources: \n");
        // Each entry becomes one "key=>value" string, and these are sorted as plain text, so order
        // follows the key's text and not any numeric value.
        List<String> cachedItems = cache.asMap().entrySet().stream().map(entry->entry.getKey()+"=>"+entry.getValue().toString())
                .sorted()
                .collect(Collectors.toList());

        cachedItems.forEach((item)->sb.append("\t").append(item).append("\n"));

        // hitRate and missRate are fractions from 0 to 1, scaled to percentages; 3 hits and 1 miss
        // print 75.00% and 25.00%. With no requests Guava reports a hit rate of 1.0, so an unused
        // cache shows 100.00%.
        sb.append("\nCache Statistics: \n")
                .append(String.format("\tSize: %s, Hit Count: %s (%2.2f%%), Miss Count: %s (%2.2f%%), Evictions: %s",
                        cache.size(), cacheStats.hitCount(),(100.0 * cacheStats.hitRate()),
                        cacheStats.missCount(),(100.0 * cacheStats.missRate()), cacheStats.evictionCount()));

        return sb.toString();
    }
}
