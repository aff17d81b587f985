package com.belbeno.nex.domain.discovery.vmware;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The constants of vSphere discovery: the properties of the inventory that it reads, the events
 * that it reports, the columns of discovered virtual machines and the criteria that select them.
 */
public final class VMWareConstants
{
	/** The entity type of virtual machines. */
	public static final String VIRTUAL_MACHINE = "VirtualMachine";

	/**
	 * The properties of vSphere inventory objects that discovery reads, by their property paths.
	 */
	public enum VMWareAttribute
	{
		NAME_ATTR("name"),
		PARENT_ATTR("parent"),
		CHILD_ENTITY_ATTR("childEntity"),
		HOST_ATTR("host"),
		HOST_FOLDER_ATTR("hostFolder"),
		VM_FOLDER_ATTR("vmFolder"),
		RESOURCE_POOL_ATTR("resourcePool"),
		CONFIG_HOST_ATTR("summary.host"),
		CONFIG_NAME_ATTR("config.name"),
		UUID_ATTR("config.uuid"),
		OS_ATTR("config.guestFullName"),
		IP_ADDRESS_ATTR("guest.ipAddress"),
		RUNTIME_HOST_ATTR("runtime.host"),
		RUNTIME_POWERSTATE_ATTR("runtime.powerState");

		private final String m_name;

		VMWareAttribute(String name)
		{
			m_name = name;
		}

		@Override
		public String toString()
		{
			return m_name;
		}

		/**
		 * @return The attribute of the property path, or {@code null} for another path.
		 */
		public static VMWareAttribute getAttribute(String attributeName)
		{
			for (VMWareAttribute attribute : values())
			{
				if (attribute.m_name.equals(attributeName))
					return attribute;
			}
			return null;
		}
	}

	/**
	 * The changes of a virtual machine that discovery reports; a power event carries the power
	 * state that it reaches.
	 */
	public enum VMWareEvent
	{
		VIRTUAL_MACHINE_POWERED_ON("VmPoweredOnEvent", "poweredOn"),
		VIRTUAL_MACHINE_POWERED_OFF("VmPoweredOffEvent", "poweredOff"),
		VIRTUAL_MACHINE_SUSPENDED("VmSuspendedEvent", "suspended"),
		VIRTUAL_MACHINE_HOST_CHANGE("VmMigratedEvent", null),
		VIRTUAL_MACHINE_RESOURCE_POOL_CHANGE("VmResourcePoolMovedEvent", null),
		VIRTUAL_MACHINE_RENAME("VmRenamedEvent", null),
		VIRTUAL_MACHINE_CREATE("VmCreatedEvent", null),
		VIRTUAL_MACHINE_DELETED("VmRemovedEvent", null);

		private final String m_name;
		private final String m_powerState;

		VMWareEvent(String name, String powerState)
		{
			m_name = name;
			m_powerState = powerState;
		}

		@Override
		public String toString()
		{
			return m_name;
		}

		/**
		 * @param value A power state, or the name of an event.
		 * @return The event of that power state or name, or {@code null}.
		 */
		public static VMWareEvent getEvent(String value)
		{
			for (VMWareEvent event : values())
			{
				if (event.m_name.equals(value) || (event.m_powerState != null && event.m_powerState.equals(value)))
					return event;
			}
			return null;
		}
	}

	private static final SearchCriteria ms_virtualMachineCriteria = new SearchCriteria();
	private static final Set<AttributeColumn> ms_attributeColumns = new HashSet<>();

	static
	{
		ms_virtualMachineCriteria.addCriterion(CriterionOperator.IS, BuiltInMetaDataInternal.DYNAMIC, Arrays.asList(VIRTUAL_MACHINE));

		ms_attributeColumns.add(new AttributeColumn(VMWareAttribute.UUID_ATTR.toString(), VIRTUAL_MACHINE, "UUID"));
		ms_attributeColumns.add(new AttributeColumn(VMWareAttribute.RUNTIME_POWERSTATE_ATTR.toString(), VIRTUAL_MACHINE, "PowerStatus"));
		addSortable(VMWareAttribute.NAME_ATTR, VIRTUAL_MACHINE, "vmname");
		addSortable(VMWareAttribute.OS_ATTR, VIRTUAL_MACHINE, "operatingSystem");
		addSortable(VMWareAttribute.NAME_ATTR, "Datacenter", "Datacenter");
		addSortable(VMWareAttribute.NAME_ATTR, "HostSystem", "HostSystem");
		addSortable(VMWareAttribute.NAME_ATTR, "ClusterComputeResource", "Cluster");
		addSortable(VMWareAttribute.NAME_ATTR, "ResourcePool", "ResourcePool");
	}

	private VMWareConstants()
	{
	}

	/**
	 * Adds the column and its case-insensitive twin, which sorts.
	 */
	private static void addSortable(VMWareAttribute attribute, String entityType, String alias)
	{
		ms_attributeColumns.add(new AttributeColumn(attribute.toString(), entityType, alias));
		AttributeColumn sortColumn = new AttributeColumn(attribute.toString(), entityType, alias);
		sortColumn.setCaseInsensitive(true);
		ms_attributeColumns.add(sortColumn);
	}

	/**
	 * @return The criteria that select discovered virtual machines.
	 */
	public static SearchCriteria getVirtualMachineCriteria()
	{
		return ms_virtualMachineCriteria;
	}

	/**
	 * @return The columns of discovered virtual machines.
	 */
	public static Set<AttributeColumn> getAttributeColumns()
	{
		return Collections.unmodifiableSet(ms_attributeColumns);
	}
}
