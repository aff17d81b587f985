/*
 * Exposes a Site through the REST API as a versioned HATEOAS resource and also carries the fields
 * a client submits to create one. The annotated getters read from the wrapped site in m_object and
 * are grouped into summary and detail JSON views. The link getters point at SiteResourceController
 * calls keyed by the site's ID rather than embedding the related data. The setters and plain
 * getters use private fields instead, which validation() checks and assemble() turns into a new
 * Site. A request body should be validated before it is assembled, because assemble() depends on
 * importance naming a known level.
 */
package com.belbeno.nexpose.nsc.api.site;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import org.springframework.hateoas.Link;

/**
 * Full site resource definition
 */
public class SiteResource
	extends APIIdentifiableResource<Site, SiteID>
    implements IAssembler<Site>, IValidatable<SiteResource>
{
    /**
     * Input fields filled by the fluent setters from a request body; the annotated JSON getters
     * read m_object and never these fields.
     */
    private String m_name;
    private String m_importance;
    private String m_description;
    private Integer m_engine;
    private String m_template;

	/**
	 * Builds an empty resource for request input; the setters then fill the fields that
	 * validation() and assemble() read.
	 */
	public SiteResource()
	{
	}


	/**
	 * Wraps an existing site for output; the self link builder and versioned link factory are
	 * handed to the base class.
	 */
	public SiteResource(Site site,
			ISelfLinkBuilder<Site> selfLinkBuilder,
			URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
	{
		super(site, selfLinkBuilder, linkBuilderFactory);
	}


	/**
	 * Returns the site ID.
	 *
	 * @return Site ID
	 */
	@Override
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	@ReadOnly
	public SiteID getID()
	{
		return m_object.getID();
	}

	/**
	 * Returns the site name.
	 *
	 * @return Site name
	 */
	@JsonProperty("name")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getName()
	{
		// Reads the wrapped site, not m_name, so a value set through setName is not returned here.
		return m_object.getName();
	}

	/**
	 * Returns this so setters chain, e.g. new SiteResource().setName(n).setEngine(e).
	 */
	public SiteResource setName(String name)
    {
        m_name = name;
        return this;
    }

	/**
	 * Returns the importance of the site.
	 *
	 * @return The importance.
	 */
	@JsonProperty("importance")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public LocalizedMessage getImportance()
	{
		// The stored factor is matched exactly against each level's factor with Float.compare, so
		// a value lying between two levels falls through every check and the method returns null.
		Float riskFactor = m_object.getRiskFactor();

		if (Float.compare(riskFactor, Site.RiskFactorType.VERY_LOW.getRiskFactor()) == 0)
		{
			return localize("site.importance.very.low");
		}

		if (Float.compare(riskFactor, Site.RiskFactorType.LOW.getRiskFactor()) == 0)
		{
			return localize("site.importance.low");
		}

		if (Float.compare(riskFactor, Site.RiskFactorType.NORMAL.getRiskFactor()) == 0)
		{
			return localize("site.importance.normal");
		}

		if (Float.compare(riskFactor, Site.RiskFactorType.HIGH.getRiskFactor()) == 0)
		{
			return localize("site.importance.high");
		}

		if (Float.compare(riskFactor, Site.RiskFactorType.VERY_HIGH.getRiskFactor()) == 0)
		{
			return localize("site.importance.very.high");
		}
		return null;
	}

    /**
     * Holds the raw importance name, such as "very_high" or "HIGH"; validation() checks it and
     * only assemble() resolves it to a risk factor.
     */
    public SiteResource setImportance(String importance)
    {
        m_importance = importance;
        return this;
    }

    /**
	 * Returns the site description.
	 *
	 *
	 * @return Site description
	 */
	@JsonProperty("description")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getDescription()
	{
		// The description is carried by the site's tag, the same field assemble() writes from
		// m_description.
		return m_object.getTag();
	}

    public SiteResource setDescription(String description)
    {
        m_description = description;
        return this;
    }

    /**
     * Unlike the annotated getters, this and getTemplateID return the request fields, so they stay
     * null unless the matching setter was called.
     */
    public Integer getEngineID()
    {
        return m_engine;
    }

    public SiteResource setEngine(Integer engine)
    {
        m_engine = engine;
        return this;
    }

	public String getTemplateID()
	{
		return m_template;
	}

    public SiteResource setTemplate(String template) {
        m_template = template;
        return this;
    }

	/**
	 * Returns the site risk score.
	 *
	 * @return Site risk score
	 */
	@JsonProperty("riskScore")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getRiskScore()
	{
		// The score is narrowed to float before formatting, so it shows in float form, e.g. a
		// score of 2 renders as "2.0".
		return Float.toString((float) m_object.getRiskScore());
	}

	/**
	 * Returns the connection type used to connect to hosts in this site.
	 *
	 *
	 * @return Connection type
	 */
	@JsonProperty("connectionType")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public DiscoveryType getDiscoveryConfigType()
	{
		return m_object.getDiscoveryConfigType();
	}

	/**
	 * Returns the alerts for the site.
	 *
	 *
	 * @return Site alerts
	 */
	@JsonProperty("alerts")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getAlerts()
	{
		// Like the link getters after it, this builds a link from a call on SiteResourceController
		// for this site's ID and tags it with its own rel, so clients fetch the related data in a
		// separate request.
		return linkThat(invokes(SiteResourceController.class).getAlerts(m_object.getID()))
				.withRel("Alerts");
	}

	/**
	 * Returns the scan engine for the site.
	 *
	 *
	 * @return Site scan engine
	 */
	@JsonProperty("engine")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getEngine()
	{
		return linkThat(invokes(SiteResourceController.class).getEngine(m_object.getID()))
				.withRel("Engine");
	}

	/**
	 * Returns the site schedules.
	 *
	 *
	 * @return Site schedules
	 */
	@JsonProperty("schedules")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getSchedules()
	{
		return linkThat(invokes(SiteResourceController.class).getSchedules(m_object.getID()))
				.withRel("Schedules");
	}

	/**
	 * Returns the site blackouts.
	 *
	 *
	 * @return Site blackouts
	 */
	@JsonProperty("blackouts")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getBlackouts()
	{
		return linkThat(invokes(SiteResourceController.class).getBlackouts(m_object.getID()))
				.withRel("Blackouts");
	}

    /**
     * Returns the organization for the site.
     *
     *
     * @return Site organization
     */
    @JsonProperty("organization")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getOrganization()
    {
        return linkThat(invokes(SiteResourceController.class).getOrganization(m_object.getID()))
                .withRel("Organization");
    }

	/**
	 * Returns the tags for the site.
	 *
	 *
	 * @return Site tags
	 */
	@JsonProperty("tags")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getTags()
	{
		return linkThat(invokes(SiteResourceController.class).getTags(m_object.getID()))
				.withRel("Tags");
	}

	/**
	 * Returns the users for the site.
	 *
	 *
	 * @return Site Users
	 */
	@JsonProperty("users")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getUsers()
	{
		return linkThat(invokes(SiteResourceController.class).getUsers(m_object.getID()))
				.withRel("Users");
	}

	/**
	 * Returns the site template.
	 *
	 *
	 * @return Site template
	 */
	@JsonProperty("template")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getTemplate()
	{
		return linkThat(invokes(SiteResourceController.class).getTemplate(m_object.getID()))
				.withRel("Template");
	}

	/**
	 * Returns the site scan credentials.
	 *
	 * @return Site scan credentials
	 * @throws ScanCredentialServiceException Scan credential throws an exception.
	 */
	@JsonProperty("credentials")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getCredentials()
			throws ScanCredentialServiceException
	{
		return linkThat(invokes(SiteResourceController.class).getCredentials(m_object.getID()))
				.withRel("Credentials");
	}

	/**
	 * Returns the site web credentials.
	 *
	 *
	 * @return Site web credentials
	 */
	@JsonProperty("webCredentials")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getWebCredentials()
			throws SiteRepositoryException
	{
		return linkThat(invokes(SiteResourceController.class).getWebCredentials(m_object.getID()))
				.withRel("Web Credentials");
	}

	/**
	 * Returns the assets for the site.
	 *
	 *
	 * @return Site assets
	 */
	@JsonProperty("assets")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getAssets()
	{
		// Assets is the one link whose controller call takes a second argument, passed here as
		// null.
		return linkThat(invokes(SiteResourceController.class).getAssets(m_object.getID(), null))
				.withRel("Assets");
	}

	/**
	 * Returns the included scan targets.
	 *
	 *
	 * @return Site included Targets
	 */
	@JsonProperty("includedTargets")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getIncludedTargets()
	{
		return linkThat(invokes(SiteResourceController.class).getIncludedTargets(m_object.getID()))
				.withRel("Included Targets");
	}

	/**
	 * Returns the excluded scan targets.
	 *
	 *
	 * @return Site excluded Targets
	 */
	@JsonProperty("excludedTargets")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getExcludedTargets()
	{
		return linkThat(invokes(SiteResourceController.class).getExcludedTargets(m_object.getID()))
				.withRel("Excluded Targets");
	}

	/**
	 * Returns the included asset groups.
	 *
	 *
	 * @return Site included asset groups
	 */
	@JsonProperty("includedAssetGroups")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getIncludedAssetGroups()
	{
		return linkThat(invokes(SiteResourceController.class).getIncludedAssetGroups(m_object.getID()))
				.withRel("Included Asset Groups");
	}

	/**
	 * Returns the excluded asset groups.
	 *
	 *
	 * @return Site excluded asset groups
	 */
	@JsonProperty("excludedAssetGroups")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public Link getExcludedAssetGroups()
	{
		return linkThat(invokes(SiteResourceController.class).getExcludedAssetGroups(m_object.getID()))
				.withRel("Excluded Asset Groups");
	}

    /**
     * Builds a new Site from the request fields: name, description stored as the tag, and the
     * factor of the chosen importance level; engine and template are not set on the site here.
     */
    @Override
    public Site assemble() {
        Site site = new Site();
        site.setName(m_name);
        site.setTag(m_description);
        // fromString returns null for a name that matches no level, so this line needs importance
        // to have passed validation() first; e.g. "normal" resolves to NORMAL and then to that
        // level's factor.
        site.setRiskFactor(RiskFactorTypeResource.fromString(m_importance).getRiskFactorType().getRiskFactor());
        return site;
    }

    /**
     * Requires a non-empty name and template and a present engine and importance. The enum check
     * runs only when importance is non-null, so a missing value reports just the not-null error. A
     * name that fromString cannot resolve reports site.importance.type.invalid.
     */
    @Override
    public Validation<SiteResource> validation() {
        return new Validation<>(this)
                .property("name").value(m_name).isNotEmpty().withDefaultMessage()
                .property("template").value(m_template).isNotEmpty().withDefaultMessage()
                .property("engine").value(m_engine).isNotNull().withDefaultMessage()
                .property("importance").value(m_importance).isNotNull().withDefaultMessage()
                .and().when(m_importance != null)
                    .then(m_importance).isEnum(RiskFactorTypeResource.class, RiskFactorTypeResource::fromString).withMessage("site.importance.type.invalid");
    }
}
