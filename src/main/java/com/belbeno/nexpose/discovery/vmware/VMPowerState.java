/*
 * Maps each virtual machine power state to the exact string the VirtualCenter API uses; toString
 * returns that string rather than the constant name, so POWERED_ON prints as poweredOn.
 */
package com.belbeno.nexpose.discovery.vmware;

/**
 * Enum for VirtualCenter VMs power states.
 */
public enum VMPowerState 
{
	POWERED_ON("poweredOn"),
	POWERED_OFF("poweredOff"),
	SUSPENDED("suspended");
	
	private String m_name;

	/**
	 * Returns the VirtualCenter name of the power state.
	 * 
	 * @return the VirtualCenter name of the power state.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Creates a power state with its VirtualCenter name.
	 * 
	 * @param strType the VirtualCenter name of the power state.
	 */
	VMPowerState(String strType)
	{
		m_name = strType;
	}
}
