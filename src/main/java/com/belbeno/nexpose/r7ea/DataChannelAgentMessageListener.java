/*
 * Handles an incoming data channel message from an agent by sending four stored server properties
 * back to that same agent, one message each. The properties service, the data channel service and
 * the sending user come in through setters and must all be set before messageNotify runs, since it
 * uses each of them. The messages go out in a fixed order: certificate, config, key, PEM. Each is
 * tagged with its own message type, the local host name and a correlation id taken from the clock.
 * The first exception stops the remaining sends and is logged, and the method reports the message
 * as handled either way.
 */
package com.belbeno.nexpose.r7ea;

import com.mcafee.epo.core.services.EPOServerInfoService;
import com.mcafee.epo.dataChannel.EPODataChannelAgentMessageListenerTenantAware;
import com.mcafee.epo.dataChannel.model.EPOBaseDataChannelData;
import com.mcafee.epo.dataChannel.service.DataChannelMessageService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class DataChannelAgentMessageListener implements EPODataChannelAgentMessageListenerTenantAware, LocaleAware
{

	/**
	 * Null until setDataChannelService is called; messageNotify fetches it through
	 * getDataChannelService for every send.
	 */
	private DataChannelMessageService	m_dc_message_service					= null;
	private EPOServerInfoService		m_ePOServerInfoService;
	private Locale						m_locale								= null;
	private static final Logger			m_log									= Logger.getLogger(DataChannelAgentMessageListener.class);
	/**
	 * Null until setServerPropService is called; it supplies all four values sent to the agent.
	 */
	private OrionServerPropertiesService m_serverPropService					= null;
	/**
	 * The user given to setSendingUser, passed to every property lookup in messageNotify.
	 */
	private OrionUser					m_OrionUser								= null;
	private Resource m_resource									= null;
	private String						m_MessageType							= null;
	/**
	 * Sender id passed with each of the four outgoing messages.
	 */
	private String						NEXPOSE_SENDER_ID						= "S_NEXPOS6000";
	/**
	 * Property keys read in messageNotify; NexposeServerSetting stores its four values under these
	 * same names, so its saved settings are what gets sent here.
	 */
	private String                      NEXPOSE_SETTING_VALUE = "nexposeSampleSetting";
	/**
	 * Each outgoing message carries exactly one of these four message types, one type per
	 * property.
	 */
	private static final String			SERVER_DATA_SEND_MESSAGE_ID_CERT		= "S_NEXPOS6000_R7EACertificate";
	private String                      NEXPOSE_SETTING_VALUE2 = "nexposeSampleSetting2";
	private static final String			SERVER_DATA_SEND_MESSAGE_ID_CONF		= "S_NEXPOS6000_R7EAConfig";
	private String                      NEXPOSE_SETTING_VALUE3 = "nexposeSampleSetting3";
	private static final String			SERVER_DATA_SEND_MESSAGE_ID_KEY			= "S_NEXPOS6000_R7EAKey";
	private String                      NEXPOSE_SETTING_VALUE4 = "nexposeSampleSetting4";
	private static final String			SERVER_DATA_SEND_MESSAGE_ID_PEM			= "S_NEXPOS6000_R7EAPEM";



	@Override
	public void setResource(Resource p_resource)
	{
		m_resource = p_resource;
	}

	public Resource getResource()
	{
		return m_resource;
	}

	@Override
	public void setLocale(Locale p_locale)
	{
		m_locale = p_locale;

	}

	public Locale getLocale()
	{
		return m_locale;
	}


	public String getMessageType() {
		return m_MessageType;
	}

	public void setMessageType(String p_MessageType) {
		m_MessageType = p_MessageType;
	}

	@Override
	public boolean messageNotify(EPOBaseDataChannelData p_data) throws UnsupportedEncodingException {

		String strData = new String(p_data.getData(), "UTF8");
		String strGuid = p_data.getAgentGUID();
		p_data.getCorrelationID();

		// Log the received message data
		m_log.debug("Data: " + strData );

		try {
			// Send the response back to the agent
          String nexposeSampleSetting =  null;
          String nexposeSampleSetting2 = null;
          
      	// The host name lookup is inside the try, so if it fails none of the four messages is
      	// sent.
      	String strHostName = java.net.InetAddress.getLocalHost().getHostName();
	    int timeout = 30;
	    

	    
			m_log.debug("preparing to send certificate file via Data Channel");
			// If the property is null, getBytes below throws, the catch logs it, and this message
			// and all later ones are skipped. getBytes uses the platform default charset, while
			// the incoming data was decoded as UTF-8.
			nexposeSampleSetting =  m_serverPropService.getProperty(m_OrionUser, this.NEXPOSE_SETTING_VALUE);
			EPOBaseDataChannelData m_dc_message_send_certificate = new EPOBaseDataChannelData();
			m_dc_message_send_certificate.setData(nexposeSampleSetting.getBytes());
			m_dc_message_send_certificate.setMessageType(this.SERVER_DATA_SEND_MESSAGE_ID_CERT);
			m_dc_message_send_certificate.setOriginName(strHostName);
			// The cast keeps only the low 32 bits of the millisecond clock, so the id can be
			// negative. Each message reads the clock again, so two sends in the same millisecond
			// get equal ids.
			m_dc_message_send_certificate.setCorrelationID((int) new Date().getTime());
			getDataChannelService().SendAgentMessage(m_dc_message_send_certificate, NEXPOSE_SENDER_ID, "SomeUID",
					 strGuid, timeout);
			
			m_log.debug("preparing to send config file via Data Channel");
			nexposeSampleSetting2 = m_serverPropService.getProperty(m_OrionUser, this.NEXPOSE_SETTING_VALUE2);
			EPOBaseDataChannelData m_dc_message_send_config = new EPOBaseDataChannelData();
			m_dc_message_send_config.setData(nexposeSampleSetting2.getBytes());
			m_dc_message_send_config.setMessageType(this.SERVER_DATA_SEND_MESSAGE_ID_CONF);
			m_dc_message_send_config.setOriginName(strHostName);
			m_dc_message_send_config.setCorrelationID((int) new Date().getTime());
			getDataChannelService().SendAgentMessage(m_dc_message_send_config, NEXPOSE_SENDER_ID, "SomeUID",
					 strGuid, timeout);
			
			m_log.debug("preparing to send key file via Data Channel");
			nexposeSampleSetting = m_serverPropService.getProperty(m_OrionUser, this.NEXPOSE_SETTING_VALUE3);
			EPOBaseDataChannelData m_dc_message_send_key = new EPOBaseDataChannelData();
			m_dc_message_send_key.setData(nexposeSampleSetting.getBytes());
			m_dc_message_send_key.setMessageType(this.SERVER_DATA_SEND_MESSAGE_ID_KEY);
			m_dc_message_send_key.setOriginName(strHostName);
			m_dc_message_send_key.setCorrelationID((int) new Date().getTime());
			getDataChannelService().SendAgentMessage(m_dc_message_send_key, NEXPOSE_SENDER_ID, "SomeUID",
					 strGuid, timeout);
			
			m_log.debug("preparing to send PEM file via Data Channel");
			nexposeSampleSetting = m_serverPropService.getProperty(m_OrionUser, this.NEXPOSE_SETTING_VALUE4);
			EPOBaseDataChannelData m_dc_message_send_pem = new EPOBaseDataChannelData();
			m_dc_message_send_pem.setData(nexposeSampleSetting.getBytes());
			m_dc_message_send_pem.setMessageType(this.SERVER_DATA_SEND_MESSAGE_ID_PEM);
			m_dc_message_send_pem.setOriginName(strHostName);
			m_dc_message_send_pem.setCorrelationID((int) new Date().getTime());
			getDataChannelService().SendAgentMessage(m_dc_message_send_pem, NEXPOSE_SENDER_ID, "SomeUID",
					 strGuid, timeout);
			
		} catch (Exception ex) {
			// Any failure, such as a missing service or a null property, ends the sequence here;
			// messages already sent stay sent.
			m_log.warn("Unable to send DC message" + ex);
		}

		// Returns true whether or not the sends succeeded.
		return true;
	}

	@Override
	public void setSendingUser(OrionUser p_user)
	{
		m_OrionUser = p_user;
	}

	public OrionUser getSendingUser(){
		return m_OrionUser;
	}

	public void setEPOServerInfoService(EPOServerInfoService p_ePOServerInfoService) {
		m_ePOServerInfoService = p_ePOServerInfoService;
	}

	public EPOServerInfoService getEPOServerInfoService(){
		return m_ePOServerInfoService;
	}

	public void setDataChannelService(DataChannelMessageService p_dc_message_ServiceService) {
		m_dc_message_service = p_dc_message_ServiceService;
	}

	public DataChannelMessageService getDataChannelService(){
		return m_dc_message_service;
	}

	public void setServerPropService(OrionServerPropertiesService p_PropertiesService) {
		m_serverPropService = p_PropertiesService;
	}

	public OrionServerPropertiesService getServerPropService(){
		return m_serverPropService;
	}



}
