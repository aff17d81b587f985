package com.belbeno.vmware.epsec.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The console's answer about one agent of a callback.
 */
@XmlRootElement(name = "updatedAgent")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdatedAgent
{
   @XmlElement(name = "agentId")
   public String m_agentID;

   @XmlElement(name = "responseString")
   public String m_responseString;

   @Override
   public String toString()
   {
      return "agent " + m_agentID + ": " + m_responseString;
   }
}
