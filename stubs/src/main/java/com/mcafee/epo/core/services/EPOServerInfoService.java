// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.services;

/**
 * Stand-in for the host program's server information service. The plug-in's listener is handed
 * one and calls none of its members, so it has none here.
 */
public interface EPOServerInfoService
{
}
