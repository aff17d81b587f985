/*
 * Builds one fixed set of attribute columns for AWS discovery when the class loads, and hands it
 * out through a static getter. Most AWS attributes get two entries, a default one and a
 * case-insensitive one, and the VMware name attribute gets only the case-insensitive form.
 */
package com.belbeno.nexpose.discovery.aws;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.discovery.aws.AWSConstants.AWSAttribute;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants.VMWareAttribute;

import java.util.HashSet;
import java.util.Set;

/**
 * Define the columns ( String attributes ) available for AWS discovery.
 */
public class AWSAttributeColumns
{

    /**
     * Filled only by the static block below; the getter returns it directly, so every caller
     * shares this one set.
     */
    private static final Set<AttributeColumn> ms_dynamicColumns = new HashSet<>( );

    static
    {

        // The AWS instance name and the VMware name attribute both map to the same
        // "VirtualMachine"/"vmname" pair.
        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.INSTANCE_NAME_ATTR.toString( ), "VirtualMachine", "vmname" ) );
        ms_dynamicColumns.add( new AttributeColumn( VMWareAttribute.UUID_ATTR.toString( ), "UUID" ) );

        // Unlike the instance name entry above, this entry is added only in its case-insensitive
        // form.
        AttributeColumn ac = new AttributeColumn( VMWareAttribute.NAME_ATTR.toString( ), "VirtualMachine", "vmname" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.REGION_ATTR.toString( ), "Region" ) );
        // A second column for the same attribute and label, differing only by the case-insensitive
        // flag; the pairs that follow repeat this pattern.
        ac = new AttributeColumn( AWSAttribute.REGION_ATTR.toString( ), "Region" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.INSTANCE_TYPE_ATTR.toString( ), "InstanceType" ) );
        ac = new AttributeColumn( AWSAttribute.INSTANCE_TYPE_ATTR.toString( ), "InstanceType" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.INSTANCE_STATE_ATTR.toString( ), "InstanceState" ) );
        ac = new AttributeColumn( AWSAttribute.INSTANCE_STATE_ATTR.toString( ), "InstanceState" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.AVAILABILITY_ZONE_ATTR.toString( ), "AvailabilityZone" ) );
        ac = new AttributeColumn( AWSAttribute.AVAILABILITY_ZONE_ATTR.toString( ), "AvailabilityZone" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.INSTANCE_ID_ATTR.toString( ), "InstanceID" ) );
        ac = new AttributeColumn( AWSAttribute.INSTANCE_ID_ATTR.toString( ), "InstanceID" );
        ac.setCaseInsensitive( true );
        ms_dynamicColumns.add( ac );

        // Elastic IP and VPC ID get only the default column, with no case-insensitive twin.
        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.ELASTIC_IP_ATTR.toString( ), "ElasticIP" ) );
        ms_dynamicColumns.add( new AttributeColumn( AWSAttribute.VPC_ID_ATTR.toString( ), "VpcID" ) );
    }

    public static Set<AttributeColumn> getAttributeColumns( )
    {
    	// Returns the shared set rather than a copy, so a caller's changes are seen by all
    	// callers.
    	return ms_dynamicColumns;
	}
}
