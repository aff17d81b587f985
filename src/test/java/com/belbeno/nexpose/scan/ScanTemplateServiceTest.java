package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The XML of a stored scan template, as GET /data/scan-templates/{id} serves it to a console whose
 * licence supports custom scan templates.
 */
class ScanTemplateServiceTest
{
	@Test
	void servesAStoredTemplateAsXml() throws Exception
	{
		FeatureSet.getFeatureSet(new ILicenseManager()
		{
			public boolean isLicensedOption(String optionName) { return "ENTERPRISE".equals(optionName); }
			public Iterable<String> getLicensedOptions() { return List.of("ENTERPRISE"); }
			public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
		});
		ScanTemplateService service = new ScanTemplateService();
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("scanTemplateService", service);
		context.refresh();
		SpringApplicationContextLocator.setApplicationContext(context);
		try (ScratchSchema schema = new ScratchSchema("scan_template_service_test"))
		{
			schema.execute("INSERT INTO scan_templates (stmpl_id, stmpl_name, stmpl_xml) VALUES ('lab-audit', 'Lab audit',"
				+ " '<ScanTemplate id=\"lab-audit\"><templateDescription title=\"Lab audit\">All lab checks</templateDescription></ScanTemplate>')");
			service.setScanTemplateRepository(new ScanTemplateRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("scan-templates.xml")));

			// a console without content: no checks to write
			IContentServiceRegistry noContent = (IContentServiceRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContentServiceRegistry.class }, (proxy, method, args) -> null);
			String xml = service.getScanTemplateXML("lab-audit", new ScanTemplateExporter(noContent), false, Locale.US);
			assertTrue(xml.startsWith("<ScanTemplate id=\"lab-audit\""), xml);
			assertTrue(xml.contains(">All lab checks</templateDescription>"), xml);
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			FeatureSet.getFeatureSet(new ILicenseManager()
			{
				public boolean isLicensedOption(String optionName) { return false; }
				public Iterable<String> getLicensedOptions() { return Collections.emptyList(); }
				public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
			});
		}
	}
}
