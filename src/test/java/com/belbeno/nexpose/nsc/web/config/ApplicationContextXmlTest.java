package com.belbeno.nexpose.nsc.web.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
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
			{ "siteService", "taskExecutor" }, { "assetGroupService", "reportRepository" }, { "credentialAssembler", "accountResolverFacade" } };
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
}
