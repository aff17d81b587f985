package com.belbeno.nexpose.nsc.web.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.api.PublicAPI;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The controllers of controllers.xml beside those of the /api/3 and experimental resources, which the
 * console scans.
 */
class ControllersXmlTest
{
	/**
	 * No controller of controllers.xml takes the name of a scanned one, which it would replace.
	 */
	@Test
	void replacesNoScannedController()
	{
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/controllers.xml"));
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(PublicAPI.class));
		int scanned = 0;
		for (BeanDefinition controller : scanner.findCandidateComponents("com.belbeno.nexpose.nsc.api"))
		{
			String name = new AnnotationBeanNameGenerator().generateBeanName(controller, factory);
			assertFalse(factory.containsBeanDefinition(name), name);
			scanned++;
		}
		assertTrue(scanned > 10);
	}
}
