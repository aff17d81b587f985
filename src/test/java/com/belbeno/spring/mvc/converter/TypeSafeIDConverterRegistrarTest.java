package com.belbeno.spring.mvc.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

import org.junit.jupiter.api.Test;
import org.springframework.format.support.DefaultFormattingConversionService;

/**
 * A path's identifier becomes its type-safe ID, whether the ID's constructor takes a boxed or a primitive value.
 */
class TypeSafeIDConverterRegistrarTest
{
	@Test
	void readsIdentifiersOfBoxedAndPrimitiveConstructors()
	{
		DefaultFormattingConversionService conversions = new DefaultFormattingConversionService();
		new TypeSafeIDConverterRegistrar().registerConverters(conversions);

		assertEquals(new ScanID(42L), conversions.convert("42", ScanID.class));
		assertEquals(new SiteID(7), conversions.convert(" 7 ", SiteID.class));
		assertEquals("42", conversions.convert(new ScanID(42L), String.class));
	}
}
