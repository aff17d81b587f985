/*
 * Wraps the key-value properties that are written as repeated StorageProperty elements. The list
 * starts empty and can be replaced whole or grown one entry at a time.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
// TODO - Consider getting rid of the collection wrapper for these
public class DBConnectionConfigProperties
{
	protected List<DBConnectionConfigProperty> m_dbConnectionConfigProperties;

	public DBConnectionConfigProperties()
	{
		m_dbConnectionConfigProperties = new ArrayList<DBConnectionConfigProperty>();
	}

	@XmlElement(name = "StorageProperty")
	public List<DBConnectionConfigProperty> getDBConnectionConfigProperties()
	{
		// Returns the held list itself, so changes made through it show up in the marshalled XML.
		return m_dbConnectionConfigProperties;
	}

	public void setDBConnectionProperties(List<DBConnectionConfigProperty> properties)
	{
		if (properties == null)
			throw new IllegalArgumentException("The database connection configuration properties must be specified.");

		// Keeps the caller's list by reference, so later additions through either handle land in
		// the same list.
		m_dbConnectionConfigProperties = properties;
	}

	public void addDBConnectionProperty(DBConnectionConfigProperty newProperty)
	{
		if (newProperty == null)
			throw new IllegalArgumentException("The database connection configuration property must be specified.");

		m_dbConnectionConfigProperties.add(newProperty);
	}
}
