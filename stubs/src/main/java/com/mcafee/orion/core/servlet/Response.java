// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.servlet;

/**
 * Stand-in for the host program's answer of a page action: what the host does next, and where.
 */
public interface Response
{
    /**
     * @return "forward", "redirect" or "none"
     */
    String getKind();

    /**
     * @return the page or address the host goes to, or null for none
     */
    String getTarget();
}
