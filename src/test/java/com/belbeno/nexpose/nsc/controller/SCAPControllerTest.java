package com.belbeno.nexpose.nsc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.nsc.controller.dto.SCAPMetadata;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;

/**
 * The SCAP page of an unlicensed console: the dates of the SCAP data sets in the data file that the
 * console ships.
 */
class SCAPControllerTest
{
	@Test
	@SuppressWarnings("unchecked")
	void showsTheDatesOfTheShippedFile() throws Exception
	{
		FeatureSet.getFeatureSet(new ILicenseManager()
		{
			public boolean isLicensedOption(String optionName) { return false; }
			public Iterable<String> getLicensedOptions() { return Collections.emptyList(); }
			public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
		});
		PolicyLicenseManager.init(null);
		try
		{
			SCAPController controller = new SCAPController();
			controller.setSiloIDProvider(() -> null);
			controller.setDateResource(new FileSystemResource("install/shared/conf/scapDates.xml"));
			Map<String, Object> model = new HashMap<>();
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> model.put((String) args[0], args[1]));

			assertEquals("admin/scap", controller.forwardSCAP(request));
			List<String> types = new ArrayList<>();
			for (SCAPMetadata metadata : (List<SCAPMetadata>) model.get("scapMetadata"))
			{
				types.add(metadata.getDataType());
				assertNotNull(metadata.getGeneratedDate(), metadata.getDataType());
				assertNotNull(metadata.getUpdatedDate(), metadata.getDataType());
			}
			assertEquals(List.of("CPE 2.2", "CPE 2.3", "CVE", "CVSS"), types);
		}
		finally
		{
			PolicyLicenseManager.clear();
		}
	}
}
