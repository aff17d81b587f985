package com.belbeno.nexpose.nsc.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.asset.AssetResource;
import com.belbeno.nexpose.nsc.api.asset.AssetResourceController;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The versions that the handlers and properties of the API declare, as the console reads them.
 */
class SupportedVersionsTest
{
	private final SupportedVersionProcessor<APIVersion> m_versions =
		new SupportedVersionProcessor<>(() -> null, request -> null, new SupportedAnnotationVersionDeclarationProcessor());

	/**
	 * A handler of version 3 serves the experimental version too, so /api/experimental/assets/{id} is
	 * answered; the asset's experimental properties are written there only.
	 */
	@Test
	void experimentalHoldsVersion3() throws Exception
	{
		Method getAsset = AssetResourceController.class.getMethod("getAsset", AssetID.class);
		assertTrue(m_versions.isSupported(getAsset, APIVersion.V3));
		assertTrue(m_versions.isSupported(getAsset, APIVersion.EXPERIMENTAL));

		Method ip = AssetResource.class.getMethod("getIP");
		assertFalse(m_versions.isSupported(ip, APIVersion.V3));
		assertTrue(m_versions.isSupported(ip, APIVersion.EXPERIMENTAL));
	}
}
