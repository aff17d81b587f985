package com.belbeno.vmware.epsec.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The callback of the virtualisation manager about the scan engine agents it deployed.
 */
@XmlRootElement(name = "agents")
@XmlAccessorType(XmlAccessType.FIELD)
public class EngineFabricAgent
{
   @XmlElement(name = "agent")
   public List<EngineAgent> m_agents = new ArrayList<>();

   @Override
   public String toString()
   {
      return m_agents.toString();
   }
}
