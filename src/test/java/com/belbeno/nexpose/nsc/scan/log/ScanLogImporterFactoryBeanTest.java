package com.belbeno.nexpose.nsc.scan.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * The console's scan importers (import scan, import scans, import policy-scan, POST /data/scan/import)
 * come from the scanLogImporterFactory bean: it hands each importer every collaborator that the
 * factory has a setter for, each a bean of the console's context.
 */
class ScanLogImporterFactoryBeanTest
{
	@Test
	void theFactoryBeanGetsEveryCollaborator()
	{
		DefaultListableBeanFactory context = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/application-context.xml"));
		BeanDefinition factory = context.getBeanDefinition("scanLogImporterFactory");

		Set<String> setters = Arrays.stream(ScanLogImporterFactory.class.getDeclaredMethods()).map(Method::getName)
			.filter(name -> name.startsWith("set")).map(name -> Introspector.decapitalize(name.substring(3)))
			.collect(Collectors.toCollection(TreeSet::new));
		assertEquals(setters, new TreeSet<>(Arrays.stream(factory.getPropertyValues().getPropertyValues())
			.map(value -> value.getName()).collect(Collectors.toSet())));
		for (String property : setters)
		{
			String bean = ((RuntimeBeanReference) factory.getPropertyValues().getPropertyValue(property).getValue()).getBeanName();
			// the two that the Java configuration (ApplicationConfig) defines
			assertTrue(context.containsBeanDefinition(bean) || Set.of("scansDirectory", "contentServiceRegistry").contains(bean), bean);
		}
	}
}
