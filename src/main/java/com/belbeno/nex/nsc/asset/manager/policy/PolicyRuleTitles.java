package com.belbeno.nex.nsc.asset.manager.policy;

import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The titles of the rules of policy benchmarks, by rule ID, read from XCCDF benchmark files: the asset
 * model mapper names the policy rules of an assessment with them.
 */
public class PolicyRuleTitles
{
	private final Map<String, String> m_titles = new HashMap<>();

	/**
	 * Reads the title of each "Rule" of the XCCDF benchmark file. A file that cannot be read is logged and
	 * adds no title.
	 */
	public void loadPolicyRuleNames(File benchmarkFile)
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try (InputStream input = new FileInputStream(benchmarkFile))
		{
			XMLStreamReader reader = factory.createXMLStreamReader(input);
			String ruleID = null;
			while (reader.hasNext())
			{
				if (reader.next() != XMLStreamConstants.START_ELEMENT)
					continue;
				String element = reader.getLocalName();
				if ("Rule".equals(element))
					ruleID = reader.getAttributeValue(null, "id");
				else if ("title".equals(element) && ruleID != null)
				{
					m_titles.put(ruleID, reader.getElementText().trim());
					ruleID = null;
				}
			}
			reader.close();
		}
		catch (IOException | XMLStreamException e)
		{
			LoggerConstants.DEFAULT_LOGGER.warn("Failed to read the policy rule titles of " + benchmarkFile + ".", e);
		}
	}

	/**
	 * @return The title of the rule, or {@code null} when no benchmark read names it.
	 */
	public String getTitle(String ruleID)
	{
		return m_titles.get(ruleID);
	}
}
