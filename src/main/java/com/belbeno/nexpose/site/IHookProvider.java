package com.belbeno.nexpose.site;

import java.util.List;

/**
 * This interface should be implemented by all services which provide site hooks.
 */
public interface IHookProvider {
    /**
     * Gets a list of all site delete hooks for this provider
     */
    List<ISiteDeleteHook> getSiteDeleteHooks();
}
