// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.dataChannel;

import com.mcafee.epo.dataChannel.model.EPOBaseDataChannelData;
import com.mcafee.orion.core.auth.OrionUser;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the host program's listener of agent messages that come over the data channel;
 * the host names the user on whose behalf the message is handled.
 */
public interface EPODataChannelAgentMessageListenerTenantAware
{
    /**
     * @return whether the message was handled
     */
    boolean messageNotify(EPOBaseDataChannelData data) throws UnsupportedEncodingException;

    void setSendingUser(OrionUser user);
}
