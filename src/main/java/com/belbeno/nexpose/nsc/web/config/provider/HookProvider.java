/*
 * Supplies the site-deletion hooks: each call builds a new modifiable list holding one fresh
 * ScanScheduleSiteDeleteHook, so callers never share the list or the hook instance.
 */
package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.scan.ScanScheduleSiteDeleteHook;
import com.belbeno.nexpose.site.IHookProvider;
import com.belbeno.nexpose.site.ISiteDeleteHook;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider providing hooks to the NexPose environment.
 */
public class HookProvider implements IHookProvider {
  @Override
  public List<ISiteDeleteHook> getSiteDeleteHooks() {
    List<ISiteDeleteHook> hooks = new ArrayList<ISiteDeleteHook>();
    hooks.add(new ScanScheduleSiteDeleteHook());
    return hooks;
  }

}
