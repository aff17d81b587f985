package com.belbeno.nexpose.site;

import com.google.common.base.Strings;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialImporter;
import com.belbeno.nexpose.scan.RunnableScanConfigImporter;
import com.belbeno.nexpose.scan.RunnableScanConfigWebAppAuthInfoImporter;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.util.CountryProvinceUtil;

import java.util.Date;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XML import handler for SiteConfigs.
 * 
 * Defines the following element types and attributes:
 * 
 * <pre>
 *   &lt;Site id="1234" name="name" description="description"&gt;
 *     &lt;user id="1234" /&gt;
 *     &lt;user id="5678" /&gt;
 *     &lt;Credential type="Com" host="192.168.1.1" description=""&gt;
 *       &lt;Username&gt;name&lt;/Username&gt;
 *       &lt;Password&gt;password&lt;/Password&gt;
 *     &lt;/Credential&gt;
 *     &lt;AuthenticationInfo method="BASIC" host="192.168.1.1" domain="" scheme="default" path="/*"&gt;
 *       &lt;Username&gt;name&lt;/Username&gt;
 *       &lt;Password&gt;password&lt;/Password&gt;
 *     &lt;/AuthenticationInfo&gt;
 *     &lt;ScanTemplateId&gt;default&lt;/ScanTemplateId&gt;
 *     &lt;Config&gt;
 *     &lt;/Config&gt;
 *     &lt;Organization name="name" url="http://example.com" primaryContact="John Doe" jobTitle="Information Security Office" telephone="555-123-4567" businessAddress="one main street" country="United States" state="IL" city="Chicago" zip="00000" /&gt;
 *   &lt;/Site&gt;
 * </pre>
 *
 */
public final class SiteConfigImporter extends RunnableScanConfigImporter
{
    protected SiteConfig m_siteConfig;
    protected Tag m_tag;

    private SiloID m_siloID;

    /*
     * Creates a new instance.
     * 
     * @param credentialImporter An import handler for Credentials.
     * 
     * @param webAppAuthInfoImporter An import handler for WebAppAuthInfos.
     * 
     * @param siloID The silo of the site configuration.
     */
    public SiteConfigImporter(RunnableScanConfigCredentialImporter credentialImporter, RunnableScanConfigWebAppAuthInfoImporter webAppAuthInfoImporter, SiloID siloID)
    {
        // Delegates with a null scan template service and a null silo, then sets the silo itself.
        // It must be set before reset() builds the next SiteConfig.
        this(credentialImporter, webAppAuthInfoImporter, null, null);
        m_siloID = siloID;
    }

    public SiteConfigImporter(RunnableScanConfigCredentialImporter credentialImporter, RunnableScanConfigWebAppAuthInfoImporter webAppAuthInfoImporter, IScanTemplateService scanTemplateService, SiloID siloID)
    {
        super(credentialImporter, webAppAuthInfoImporter, scanTemplateService);
        m_siloID = siloID;
    }

    /**
     * Resets for the start of a new element
     */
    @Override
    public void reset()
    {
        super.reset();
        // Runs after super.reset() and points the base class's m_config at this new SiteConfig.
        // That way the inherited handlers, such as the credential and template elements, fill the
        // same object that getSiteConfig() returns.
        m_siteConfig = new SiteConfig(m_siloID);
        m_config = m_siteConfig;
    }

    /**
     * Get the site configuration.
     * 
     * @return The site configuration.
     */
    public SiteConfig getSiteConfig()
    {
        return m_siteConfig;
    }

    /**
     * Handles the start of a &lt;Site&gt; element.
     * 
     * @param attributes The attributes on the &lt;Site&gt; element.
     */
    public void start_Site(Attributes attributes) throws SAXException
    {
        String id = attributes.getValue("id");
        if (id == null || id.length() == 0)
        {
            // The id must be present and non-empty. A non-numeric id is not caught here:
            // Integer.parseInt throws NumberFormatException, not SAXParseException.
            throw new SAXParseException("Site must have an id", m_locator);
        }
        m_siteConfig.setSiteID(new SiteID(Integer.parseInt(id)));

        String isDynamic = attributes.getValue("isDynamic");
        if (isDynamic != null && isDynamic.length() != 0)
        {
            // Any non-empty value other than exactly "0" makes the site dynamic, so "false" or
            // "no" count as true. If the attribute is absent or empty, the SiteConfig default
            // stays.
            m_siteConfig.setDynamic(!isDynamic.equals("0"));
        }

        String name = attributes.getValue("name");
        // A name of only whitespace is rejected like a missing one. The stored name is trimmed,
        // e.g. "  Lab  " becomes "Lab".
        if (name == null || name.trim().length() == 0)
        {
            throw new SAXParseException("Site must have a name", m_locator);
        }
        m_siteConfig.setName(name.trim());

        String description = attributes.getValue("description");
        if (description != null && description.length() != 0)
        {
            // An empty or absent attribute leaves the current description as it is. A later
            // Description element replaces it through data_Description.
            m_siteConfig.setDescription(description);
        }

        String riskFactor = attributes.getValue("riskfactor");
        if (riskFactor != null && riskFactor.length() != 0)
        {
            // Parsed without a range check. Text that is not a float throws NumberFormatException.
            m_siteConfig.setRiskFactor(Float.parseFloat(riskFactor));
        }

    }

    /**
     * Handles the data for the &lt;Description&gt; element.
     *
     * @param description The description data.
     */
    public void data_Description(String description) throws SAXException
    {
        m_siteConfig.setDescription(description);
    }

    /**
     * Handles the start of a &lt;tag&gt; element. The structure of the element is as follows: <Tag id="1" type="OWNERSHIP" name="ownership"> <param name="current_owner" value="Default Owner"/> </Tag>
     *
     * @param attributes The attributes for the element.
     */
    public void start_Tag(Attributes attributes) throws SAXException
    {
        final String id = attributes.getValue("id");
        final String type = attributes.getValue("type");
        final String name = attributes.getValue("name");

        if (Strings.isNullOrEmpty(type))
        {
            throw new SAXParseException("Tag must have a type", m_locator);
        }
        if (Strings.isNullOrEmpty(name))
        {
            throw new SAXParseException("Tag must have a name", m_locator);
        }

        // Only a numeric id greater than zero yields an IdentifiableTag. A missing id, "0" or a
        // negative id gives a plain Tag. Non-numeric text throws NumberFormatException.
        if (!Strings.isNullOrEmpty(id) && Integer.parseInt(id) > 0)
        {
            // CRITICALITY tags get "0.0" in the argument where other types repeat the name.
            m_tag = new IdentifiableTag(new TagID(Integer.valueOf(Integer.parseInt(id))), name, type, "CRITICALITY".equalsIgnoreCase(type) ? "0.0" : name, "Nexpose", SystemUserID.SYSTEM_USER_ID, new Date());
        }
        else
        {
            m_tag = new Tag(name, type, "CRITICALITY".equalsIgnoreCase(type) ? "0.0" : name, "Nexpose", SystemUserID.SYSTEM_USER_ID, new Date());
        }
    }

    /**
     * Handles the start of a &lt;param&gt; element.
     * <Tag id="1" type="OWNERSHIP" name="ownership"> <param name="current_owner" value="Default Owner"/> </Tag>
     * 
     * @param attributes The attributes on the &lt;param&gt; element.
     */
    public void start_param(Attributes attributes) throws SAXException
    {
        final String paramName = attributes.getValue("name");
        if (Strings.isNullOrEmpty(paramName))
        {
            throw new SAXParseException("param must have a name", m_locator);
        }
        final String paramValue = attributes.getValue("value");
        if (Strings.isNullOrEmpty(paramValue))
        {
            throw new SAXParseException("param must have a value", m_locator);
        }
        // This only works inside a Tag element. m_tag is null before the first Tag and after each
        // closing Tag.
        m_tag.setAttribute(paramName, paramValue);
    }

    /**
     * Override the endElement so we can handle the closing of the &lt;Tag&gt; element, and delegate all other elements to the base-class implementation.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Matching ignores case, so both "tag" and "Tag" close the current tag. The tag is added
        // on close so that its params are included, then cleared.
        if (qName.equalsIgnoreCase("Tag"))
        {

            m_siteConfig.addTag(m_tag);
            m_tag = null;
        }
        // Always called, so the base class still handles the end of every element, Tag included.
        super.endElement(uri, localName, qName);
    }

    /**
     * Handles the start of a &lt;user&gt; element.
     * 
     * @param attributes The attributes on the &lt;user&gt; element.
     */
    final public void start_user(Attributes attributes) throws SAXParseException
    {
        String id = attributes.getValue("id");
        if (id == null || id.length() == 0)
        {
            throw new SAXParseException("User must have an id", m_locator);
        }
        // The id must be numeric. Otherwise parseInt throws NumberFormatException.
        m_siteConfig.addUser(Integer.parseInt(id));
    }

    /**
     * Handles the start of a &lt;Organization&gt; element.
     * 
     * @param attributes The attributes on the &lt;Organization&gt; element.
     */
    final public void start_Organization(Attributes attributes) throws SAXException
    {
        // Changes the existing organization in place. An attribute that is absent is passed to its
        // setter as null, clearing any earlier value. The exceptions are email, country and state,
        // which are skipped when absent or empty.
        SiteOrganization siteOrganization = m_siteConfig.getSiteOrganization();
        String name = attributes.getValue("name");
        if (name != null && name.length() > 255)
        {
            throw new SAXParseException("Organization name has a maximum length of 255 characters", m_locator);
        }
        siteOrganization.setName(name);

        String url = attributes.getValue("url");
        if (url != null && url.length() > 1024)
        {
            throw new SAXParseException("URL has a maximum length of 1024 characters", m_locator);
        }
        siteOrganization.setURL(url);

        String primaryContact = attributes.getValue("primaryContact");
        if (primaryContact != null && primaryContact.length() > 255)
        {
            throw new SAXParseException("Primary contact has a maximum length of 255 characters", m_locator);
        }
        siteOrganization.setContact(primaryContact);

        String jobTitle = attributes.getValue("jobTitle");
        if (jobTitle != null && jobTitle.length() > 255)
        {
            throw new SAXParseException("Job title has a maximum length of 255 characters", m_locator);
        }
        siteOrganization.setJobTitle(jobTitle);

        String email = attributes.getValue("email");
        if (email != null && !email.isEmpty())
        {
            if (email.length() > 255)
            {
                throw new SAXParseException("Email has a maximum length of 255 characters", m_locator);
            }

            Pattern regex = Pattern.compile("^.+@.+\\..+$");
            // A value of only whitespace skips the format check and is stored untrimmed.
            if (!email.trim().isEmpty() && !regex.matcher(email).matches())
            {
                throw new SAXParseException("Invalid Email address", m_locator);
            }

            siteOrganization.setEmail(email);
        }

        String telephone = attributes.getValue("telephone");
        if (telephone != null && telephone.length() > 25)
        {
            throw new SAXParseException("Telephone number has a maximum length of 25 characters", m_locator);
        }
        siteOrganization.setPhone(telephone);

        String businessAddress = attributes.getValue("businessAddress");
        if (businessAddress != null && businessAddress.length() > 1024)
        {
            throw new SAXParseException("Business address has a maximum length of 1024 characters", m_locator);
        }
        siteOrganization.setAddress(businessAddress);

        String country = attributes.getValue("country");
        if (country != null && !country.isEmpty())
        {
            if (country.length() > 255)
            {
                throw new SAXParseException("Country has a maximum length of 255 characters", m_locator);
            }

            // A country of only whitespace skips this validation. The value stored is the
            // formatted name from CountryProvinceUtil, not the raw attribute.
            if (!country.trim().isEmpty() && null == CountryProvinceUtil.getFormattedCountryName(country))
            {
                throw new SAXParseException("Country is not valid", m_locator);
            }

            siteOrganization.setCountry(CountryProvinceUtil.getFormattedCountryName(country));
        }

        String state = attributes.getValue("state");
        if (state != null && !state.isEmpty())
        {
            if (state.length() > 255)
            {
                throw new SAXParseException("State has a maximum length of 255 characters", m_locator);
            }

            // The state is checked only when a country attribute is present. Without one, no "not
            // valid" error is raised, and whatever getFormattedStateName returns for a null
            // country is stored.
            if (country != null && !state.trim().isEmpty() && null == CountryProvinceUtil.getFormattedStateName(state, country))
            {
                throw new SAXParseException("State is not valid", m_locator);
            }

            siteOrganization.setState(CountryProvinceUtil.getFormattedStateName(state, country));
        }

        String city = attributes.getValue("city");
        if (city != null && city.length() > 255)
        {
            throw new SAXParseException("City has a maximum length of 255 characters", m_locator);
        }
        siteOrganization.setCity(city);

        String zip = attributes.getValue("zip");
        if (zip != null && zip.length() > 16)
        {
            throw new SAXParseException("Zip code has a maximum length of 16 characters", m_locator);
        }
        siteOrganization.setZipCode(zip);

        // Stores the organization back after all attributes have passed their limits. A
        // SAXParseException thrown earlier may already have changed some fields.
        m_siteConfig.setSiteOrganization(siteOrganization);
    }
}
