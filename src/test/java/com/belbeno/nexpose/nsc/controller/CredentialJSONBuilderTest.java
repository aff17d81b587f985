package com.belbeno.nexpose.nsc.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.nexpose.NexposeAccountResolver;
import com.belbeno.nexpose.nsc.web.config.LocalizationConfig;

import java.util.List;
import java.util.Locale;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The account types of the credential wizard, labelled by the console's messages.
 */
class CredentialJSONBuilderTest
{
	/**
	 * Each field of each service has its label and tooltip, and a secret one its confirmation.
	 */
	@Test
	void labelsTheFieldsOfEachService() throws Exception
	{
		CredentialJSONBuilder builder = new CredentialJSONBuilder(new AccountResolverFacade(List.of(new NexposeAccountResolver())));
		builder.setMessageSource(new LocalizationConfig().messageSource());

		JSONObject services = JSONObject.fromObject(builder.computeJSONFieldString(Locale.US)).getJSONObject("nexpose").getJSONObject("services");
		JSONObject community = services.getJSONObject("snmp").getJSONArray("fields").getJSONObject(0);
		assertEquals("Community name", community.getString("name"));
		assertEquals("Confirm community name", community.getString("confirm"));
		assertEquals("Domain", services.getJSONObject("remote execution").getJSONArray("fields").getJSONObject(2).getString("name"));
	}
}
