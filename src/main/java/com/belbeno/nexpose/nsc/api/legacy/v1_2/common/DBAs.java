/*
 * Collects DBA entries in a JAXB-bound list, writing each one as a DBA child element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
public class DBAs
{
	//XML-Bound Variables:
	protected List<DBA> m_dbas;

	

	//Constructors:
	public DBAs()
	{
		// Starting with an empty list lets addDBA work on a freshly built object. setDBAs also
		// rejects null, so the shown methods never leave the list null.
		this.m_dbas = new ArrayList<DBA>();
	}

	

	//Setters & Getters:
	@XmlElement(name = "DBA")
	public List<DBA> getDBAs()
	{
		return this.m_dbas;
	}
	public void setDBAs(List<DBA> dbas)
	{
		if(dbas == null)
			throw new IllegalArgumentException("The dbas must be specified.");

		this.m_dbas = dbas;
	}



	//Functional Methods:
	public void addDBA(DBA dba)
	{
		if(dba == null)
			throw new IllegalArgumentException("The dba must be specified.");

		this.m_dbas.add(dba);
	}
}
