package com.belbeno.nexpose.tenant;

import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.TenantInfo;

/**
 * Interface to convert between XML and tenant / silo data objects.
 */
public interface ISiloConverter {

	/**
	 * Every method reports a failed conversion in either direction as SiloConversionException.
	 */
	PCIInfo getPCIInfoFromXML(String xml) throws SiloConversionException;

	TenantInfo getTenantInfoFromXML(String xml) throws SiloConversionException;

	String getPCIInfoXML(PCIInfo pciInfo) throws SiloConversionException;

	String getTenantInfoXML(TenantInfo tenantInfo) throws SiloConversionException;
}
