package com.belbeno.vmware.epsec.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The console's answer to a callback about scan engine agents.
 */
@XmlRootElement(name = "updatedAgents")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdatedAgents
{
   @XmlElement(name = "updatedAgent")
   public List<UpdatedAgent> m_updatedAgents = new ArrayList<>();
}
