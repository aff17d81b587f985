package com.belbeno.nexpose.nsc.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.diagnostics.DiagnosticsManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * The beans of application-context.xml and controllers.xml that the data controllers (/data/*) and the site, asset
 * group and credential saves and deletes run through get what their classes use.
 */
class ApplicationContextXmlTest
{
	@Test
	void dataControllersBeansGetWhatTheyUse()
	{
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
		reader.loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/application-context.xml"));
		reader.loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/controllers.xml"));
		String[][] uses = { { "operatingSystemService", "operatingSystemRepository" }, { "softwareService", "softwareRepository" },
			{ "siteService", "nexSiteRepository" }, { "policyService", "nexPolicyRepository" }, { "productNotificationService", "JVMVersionValidator" },
			{ "administrationService", "scanKeyStoreFileRepository" }, { "assetController", "localeProvider" },
			{ "assetController", "contentServiceRegistry" },
			{ "exposureAnalyticsController", "localeProvider" }, { "scanTemplateController", "contentServiceRegistry" },
			{ "assetManagerUtil", "assetService" }, { "assetController", "vulnerabilitySolutionMatcherService" },
			{ "reportController", "localeProvider" }, { "scanCredentialController", "credentialJSONBuilder" }, { "SCAPController", "dateResource" },
			{ "containerService", "localeProvider" }, { "siteService", "taskExecutor" }, { "assetGroupService", "reportRepository" },
			{ "credentialAssembler", "accountResolverFacade" } };
		for (String[] use : uses)
		{
			PropertyValue value = factory.getBeanDefinition(use[0]).getPropertyValues().getPropertyValue(use[1]);
			assertNotNull(value, use[0] + " " + use[1]);
			if (value.getValue() instanceof RuntimeBeanReference)
			{
				String name = ((RuntimeBeanReference) value.getValue()).getBeanName();
				// contentServiceRegistry is a bean of ApplicationConfig, nexTaskExecutor one of ThreadConfig
				assertTrue(factory.containsBean(name) || "contentServiceRegistry".equals(name) || "nexTaskExecutor".equals(name), name);
			}
		}
	}

	/**
	 * GET /data/diagnostics/tests lists the general, database, network and OS diagnostics of the
	 * diagnostics manager, and each runs its tests: the OS diagnostics all four.
	 */
	@Test
	void diagnosticsManagerHoldsTheDiagnosticsAndTheirTests() throws Exception
	{
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/application-context.xml"));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		factory.registerSingleton("nexTaskExecutor", executor);
		// the database tests, without the services that they read
		for (Object test : (List<?>) factory.getBeanDefinition("DBDiagnostics").getPropertyValues().getPropertyValue("tests").getValue())
		{
			String name = ((RuntimeBeanReference) test).getBeanName();
			factory.registerSingleton(name, BeanUtils.instantiateClass(factory.getType(name)));
		}
		try
		{
			DiagnosticsManager manager = factory.getBean("diagnosticsManager", DiagnosticsManager.class);
			Set<String> names = new TreeSet<>();
			manager.getDiagnostics().forEach(diagnostics -> names.add(diagnostics.getID()));
			assertEquals("[diagnosticsDatabase, diagnosticsGeneral, diagnosticsNetwork, diagnosticsOS]", names.toString());
			assertEquals(4, manager.getDiagnostic("OS Diagnostics").performDiag(SiloID.DEFAULT_SILO_ID).getNumAll());
		}
		finally
		{
			executor.shutdown();
		}
	}
}
