package com.belbeno.vmware.epsec.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A scan engine agent that the virtualisation manager deployed on a host, as its callback
 * describes it.
 */
@XmlRootElement(name = "agent")
@XmlAccessorType(XmlAccessType.FIELD)
public class EngineAgent
{
   @XmlElement(name = "agentId")
   public String m_agentID;

   @XmlElement(name = "agentName")
   public String m_agentName;

   @XmlElement(name = "host")
   public String m_host;

   @XmlElement(name = "ipAddress")
   public String m_ipAddress;

   /** The data the engine reports once it is up, as JSON; empty until then. */
   @XmlElement(name = "initialData")
   public String m_initialData;

   @XmlElement(name = "operationalStatus")
   public String m_operationalStatus;

   @XmlElement(name = "progressStatus")
   public String m_progressStatus;

   @Override
   public String toString()
   {
      return "agent " + m_agentID + " (" + m_agentName + ") on " + m_host + " at " + m_ipAddress + ": " + m_operationalStatus + ", "
         + m_progressStatus;
   }
}
