package com.belbeno.nexpose.nsc.web.converters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.locale.StaticLocaleProvider;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.nsc.controller.EnginePoolConfigItem;
import com.belbeno.nexpose.nsc.controller.dto.ScanEngineDTO;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.format.support.DefaultFormattingConversionService;

/**
 * The converters that controllers.xml registers with the web conversion service.
 */
class ControllerConverterRegistrarTest
{
	/**
	 * The engine that POST /data/engine/save-engine sends becomes a new scan engine with its sites; an engine
	 * without a name is refused.
	 */
	@Test
	void engineItemBecomesAScanEngine()
	{
		DefaultFormattingConversionService conversions = conversions();
		EnginePoolConfigItem item = new EnginePoolConfigItem();
		item.setName("lab engine");
		item.setType(EnginePoolConfigItem.ENGINE_STRING);
		item.setAddress("10.0.0.2");
		item.setPort(40814);
		item.setSites(Arrays.asList(3, 4));
		ScanEngine engine = conversions.convert(item, ScanEngine.class);
		assertEquals(-1, engine.getID());
		assertEquals("lab engine", engine.getName());
		assertEquals("10.0.0.2", engine.getAddress());
		assertEquals(40814, engine.getPort());
		assertTrue(engine.hasSite(3) && engine.hasSite(4));

		item.setName("");
		assertThrows(ConversionFailedException.class, () -> conversions.convert(item, ScanEngine.class));
	}

	/**
	 * The local engine, as POST /data/engines lists it: its address and port, and neither its fields
	 * nor the engine can be removed or changed by hand.
	 */
	@Test
	void scanEngineBecomesAnEngineOfTheList()
	{
		ScanEngine engine = new ScanEngine(1, ScanEngine.LOCAL_ENGINE_NAME, "127.0.0.1", 40814);
		engine.addSite(3);
		ScanEngineDTO dto = conversions().convert(engine, ScanEngineDTO.class);
		assertEquals(1, dto.getID());
		assertEquals(ScanEngine.LOCAL_ENGINE_NAME, dto.getName());
		assertEquals("127.0.0.1", dto.getAddress());
		assertEquals(40814, dto.getPort());
		assertEquals(1, dto.getSiteCount());
		assertEquals("Unknown", dto.getStatus());
		assertFalse(dto.isDeletable() || dto.isFieldsEditable());
	}

	/** The web conversion service with the converters of controllers.xml. */
	private static DefaultFormattingConversionService conversions()
	{
		DefaultFormattingConversionService conversions = new DefaultFormattingConversionService();
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/controllers.xml"));
		factory.registerSingleton("mvcConversionService", conversions);
		factory.registerSingleton("messageSource", new StaticMessageSource());
		factory.registerSingleton("localeProvider", new StaticLocaleProvider(Locale.US));
		factory.getBean("controllerConverters");
		return conversions;
	}
}
