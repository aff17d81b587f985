package com.belbeno.nexpose.discovery;

import com.amazonaws.services.ec2.model.InstanceStateName;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.node.Node;

/**
 * A class that represents a discovered asset that has experienced an event
 */
public class DiscoveryAssetEvent
{
    //~ Instance fields ------------------------------------------------------------------------------------------------

    private Long m_date;   
    private String m_assetName;
    private AssetID m_assetID;    
    private String m_attributeValue;   
    private String m_eventDescription; 
    private String m_assetType;
    private String m_connectionName;
    private String m_uniqueID; 

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Returns the name of the asset associated with the event.
     *
     * @return The name of the asset
     */
    public String getAssetName()
    {
        return (m_assetName);
    }

    /**
     * Sets the name of the asset associated with the event.
     *
     * @param assetName The name of the asset
     */
    public void setAssetName(String assetName)
    {
    	if (null == assetName) {
    		throw new IllegalArgumentException("The asset cannot be null.");    		
    	}
    	
        m_assetName = assetName;
    }

    /**
     * Returns the unique ID of the asset associated with the event.
     *
     * @return The AssetID of the asset's
     */
    public long getAssetID()
    {
    	// Returns 0 when no AssetID was set. The cast assumes getID holds a Long and throws
    	// ClassCastException otherwise.
    	if (m_assetID != null) {
    		return (Long)m_assetID.getID();
    	}
        return 0;
    }

    /**
     * Sets the AssetID of the asset associated with the event.
     *
     * @param assetID The AssetID of the asset
     */
    public void setAssetID(AssetID assetID)
    {
        // Zero is accepted as an ID, even though getAssetID also returns 0 when the ID is unset.
        if (assetID == null || ((Long)assetID.getID()) < 0) {
        	throw new IllegalArgumentException("The asset ID cannot be null or a negative number.");
        }
        m_assetID = assetID;
    }

    /**
     * Returns the value of the attribute for the attribute that was changed and caused the event.
     *
     * @return The value of the attribute
     */
    public String getAttributeValue()
    {
        return (m_attributeValue);
    }

    /**
     * Sets the value of the attribute for the attribute that was changed.
     *
     * @param attributeValue The value of the attribute that caused the event
     */
    public void setAttributeValue(String attributeValue)
    {
        m_attributeValue = attributeValue;
    }

    /**
     * Returns the public description of the event.
     *
     * @return The name of the event
     */
    public String getEventDescription()
    {
        return (m_eventDescription);
    }

    /**
     * Sets the public description of the event.
     *
     * @param eventDescription The name of the event
     */
    public void setEventDescription(String eventDescription)
    {
        m_eventDescription = eventDescription;
    }

    /**
     * Returns the type of asset associated with the event.
     *
     * @return The type of the asset
     */
    public String getAssetType()
    {
        return (m_assetType);
    }

    /**
     * Sets the type of asset associated with the event
     *
     * @param assetType The type of the asset
     */
    public void setAssetType(String assetType)
    {
        m_assetType = assetType;
    }

    /**
     * Sets the event and populates the attributes name, value and description
     *
     * @param attributeName The name of the attribute that changed and caused the event
     * @param value The value of the attribute that changed and caused the event
     * @param instanceState The AWS instance state
     * @param assetType the type of asset associated with the event
     */
    public void setEvent(String attributeName, String value, String instanceState, String assetType)
    {
    	// The attribute name and value must be non-empty. instanceState and assetType may be null,
    	// and assetType is dereferenced only for the "name.change" attribute.
    	if (attributeName == null || (attributeName != null && attributeName.isEmpty())) {
    		throw new IllegalArgumentException("The event type value cannot be null or empty.");
    	}
    	if (null == value || (null != value && value.isEmpty())) {
    		throw new IllegalArgumentException("The attribute value cannot be null or empty.");
    	}
    	
        m_attributeValue = value;
        m_assetType = assetType;
        // Left null when getDescription finds no matching VMware, AWS or node-kind event.
        m_eventDescription = getDescription(attributeName, value, instanceState, assetType);
    }
    
    /**
     * Return the epoch date when the event took place
     * @return the epoch date or null
     */
    public Long getDate() {
    	if (m_date == null) {
    		return null;
    	}
		return m_date;
	}

    /**
     * Sets the epoch date of the event
     * @param date the epoch time
     */
	public void setDate(Long date) {
		if (date == null || (date != null && date == -1)) {
    		throw new IllegalArgumentException("The event's date cannot be null or negative.");
    	}
		this.m_date = date;
	}

	/**
	 * Returns the connection name associated with the event
	 * @return the connection name
	 */
    public String getConnectionName()
    {
        return (m_connectionName);
    }

    /**
     * Sets the connection name associated with the event
     * @param connectionName the connection name
     */
    public void setConnectionName(String connectionName)
    {
        m_connectionName = connectionName;
    }
    
    /**
     * Returns the connection FQDN from the asset associated with the event
     * @return the extracted connection FQDN
     */
    public String getConnectionFQDN() {
    	// Returns the text before the first ':'. For example, "host:vm-42" gives "host". A missing
    	// unique ID or one without a colon gives "".
    	if (null == m_uniqueID) {
    		return "";
    	}
    	int index = m_uniqueID.indexOf(':');    	
        return (m_uniqueID.substring(0, index < 0 ? 0 : index));
    }

    /**
     * Returns the unique identifier of the asset associated with the event, prefixed
     * by the connection FQDN and ':'
     * @return the unique ID of the tracked event
     */
    public String getUniqueID() {
		return m_uniqueID;
	}

    /**
     * Sets the unique identifier of the asset associated with the event, prefixed
     * by the connection FQDN and ':'
     * @param uniqueID the unique identifier
     */
	public void setUniqueID(String uniqueID) {
		if (null == uniqueID || (null != uniqueID && uniqueID.isEmpty())) {
    		throw new IllegalArgumentException("The asset unique identifier cannot be null or empty.");
    	}
		this.m_uniqueID = uniqueID;
	}
	
	/*
	 * Return the name of the change that took place as enumerated by the VMWare event types
	 */
	private String getDescription(String attributeName, String value, String instanceState, String assetType)
	{
		// Precedence is: known VMware attribute first, then a valid AWS instance state, then
		// "name.change", then node kinds. A known VMware attribute never falls through to the AWS
		// check, even when instanceState is valid.
		VMWareConstants.VMWareAttribute attr = VMWareConstants.VMWareAttribute.getAttribute(attributeName);
		//Check to see if we have a valid AWS value
		InstanceStateName state = null;
		try {
			// An unrecognised state throws IllegalArgumentException, which is swallowed so state
			// stays null and the later checks run.
			state = InstanceStateName.fromValue(instanceState);
		}catch (IllegalArgumentException e) {
			//Do nothing
		}
		String description = null;

		if (attr != null) {
			switch (attr) {
			case RUNTIME_POWERSTATE_ATTR:
				// Only the powered-on, powered-off and suspended events produce a description. Any
				// other power-state value leaves it null.
				VMWareConstants.VMWareEvent event = VMWareConstants.VMWareEvent.getEvent(value);
				if (event != null) {
					switch(event) 
					{
					case VIRTUAL_MACHINE_POWERED_ON:
					case VIRTUAL_MACHINE_POWERED_OFF:
					case VIRTUAL_MACHINE_SUSPENDED:
						description = event.toString();
						break;
						default:
							break;
					}
				}
				break;
			case RUNTIME_HOST_ATTR:
				description = VMWareConstants.VMWareEvent.VIRTUAL_MACHINE_HOST_CHANGE.toString();
				break;
			case RESOURCE_POOL_ATTR:
				description = VMWareConstants.VMWareEvent.VIRTUAL_MACHINE_RESOURCE_POOL_CHANGE.toString();
				break;
			default:
				break;
			}
		} else {
			//Check the AWS attributes
			if (state != null) {
				// The AWS state's toString is used as the description.
				description = state.toString();
			} else {
				//Check the VMWare names
				if (attributeName.equals("name.change"))
				{
					// The match is case-insensitive. A rename of any other asset type leaves the
					// description null.
					if (assetType.equalsIgnoreCase("VirtualMachine")) {
						description = VMWareConstants.VMWareEvent.VIRTUAL_MACHINE_RENAME.toString();
					}	
				} else {
					// Both the attribute name and the value are parsed as node kinds. Only a
					// NODE_KIND attribute with a REMOVE or FULL value yields a description.
					Node.NodeKind attrKind = Node.NodeKind.getKind(attributeName);
					Node.NodeKind valueKind = Node.NodeKind.getKind(value);
					
					if (attrKind != null && valueKind != null) {
						switch(attrKind) {
						case NODE_KIND:
							//Check new state
							switch (valueKind) {
							case NODE_KIND_REMOVE:
								description = VMWareConstants.VMWareEvent.VIRTUAL_MACHINE_DELETED.toString();
								break;
							case NODE_KIND_FULL:
								description = VMWareConstants.VMWareEvent.VIRTUAL_MACHINE_CREATE.toString();
								break;
								default:
									break;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return description;
	}
}
