// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.servlet;

/**
 * Stand-in for the host program's page action answers: forward to a page of an extension's
 * context, or nothing more to do.
 */
public class ActionResponse implements Response
{
    private final String m_kind;
    private final String m_target;

    protected ActionResponse(String kind, String target)
    {
        m_kind = kind;
        m_target = target;
    }

    public static ActionResponse forward(String context, String path)
    {
        return new ActionResponse("forward", context + path);
    }

    public static ActionResponse none()
    {
        return new ActionResponse("none", null);
    }

    @Override
    public String getKind()
    {
        return m_kind;
    }

    @Override
    public String getTarget()
    {
        return m_target;
    }

    @Override
    public String toString()
    {
        return m_target == null ? m_kind : m_kind + " " + m_target;
    }
}
