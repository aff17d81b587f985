package com.belbeno.nexpose.nsc.json.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nexpose.nsc.api.asset.group.AssetGroupForm;
import com.belbeno.nexpose.nsc.api.user.RoleNameResource;
import com.belbeno.spring.hateoas.version.SupportedVersionProcessor;
import com.belbeno.spring.rest.json.JacksonRESTIntrospector;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.hateoas.Link;

/**
 * The mapper of the /api/3 and experimental resources, which reads and writes only what is described to it.
 */
class APIObjectMapperFactoryTest
{
	private final ObjectMapper m_mapper = new APIObjectMapperFactory(new StaticMessageSource(), () -> null,
		new SupportedVersionProcessor<>(() -> null, request -> null, null), new JacksonRESTIntrospector(), null).newInstance();

	/**
	 * A link is written with its href and relation, a type-safe identifier as its value, an unwrapped
	 * resource as its own properties.
	 */
	@Test
	void writesLinksIdentifiersAndUnwrappedResources() throws Exception
	{
		assertEquals("{\"rel\":\"self\",\"href\":\"https://console/api/3/users/1\"}",
			m_mapper.writeValueAsString(new Link("https://console/api/3/users/1")));
		assertEquals("[7]", m_mapper.writeValueAsString(Collections.singletonList(new UserID(7))));
		assertEquals("{\"name\":\"auditor\"}", m_mapper.writeValueAsString(new Unwrapping(new RoleNameResource(new RoleName("auditor")))));
	}

	/**
	 * Instants and local date-times are written as their ISO-8601 text, as an asset's date and a scan's start, and a
	 * schedule's local date-time is read from it.
	 */
	@Test
	void writesAndReadsDatesAsText() throws Exception
	{
		assertEquals("\"2030-06-01T13:00:00Z\"", m_mapper.writeValueAsString(Instant.parse("2030-06-01T13:00:00Z")));
		assertEquals("\"2030-06-01T09:00:30\"", m_mapper.writeValueAsString(LocalDateTime.of(2030, 6, 1, 9, 0, 30)));
		assertEquals(LocalDateTime.of(2030, 6, 1, 9, 0, 30), m_mapper.readValue("\"2030-06-01T09:00:30\"", LocalDateTime.class));
	}

	/**
	 * An asset group posted to the API is bound from its properties.
	 */
	@Test
	void readsAnAssetGroupForm() throws Exception
	{
		AssetGroupForm form = m_mapper.readValue("{\"groupName\": \"Web\", \"description\": \"web servers\", \"type\": \"Static\","
			+ " \"searchCriteria\": {\"operator\": \"AND\"}}", AssetGroupForm.class);
		assertEquals("Web", form.getGroupName());
		assertEquals("web servers", form.assemble().getDescription());
		form.validate();
	}

	/**
	 * Holds a resource unwrapped, as a role holds its name.
	 */
	static class Unwrapping
	{
		private final RoleNameResource m_name;

		Unwrapping(RoleNameResource name)
		{
			m_name = name;
		}

		@JsonProperty("name")
		@JsonUnwrapped
		public RoleNameResource getName()
		{
			return m_name;
		}
	}
}
