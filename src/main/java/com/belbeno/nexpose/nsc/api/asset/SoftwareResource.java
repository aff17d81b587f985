/*
 * Converts software between JSON and a Fingerprint wrapping Software. Output getters read the
 * wrapped fingerprint's data. Input arrives either as a CPE string or through chainable setters
 * and is checked by validation. Assemble then builds a new Software from the CPE when one is
 * given, and from the setter fields otherwise. Match accepts only application CPEs and puts their
 * parts into display case.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.Software;
import com.belbeno.nex.nsc.asset.cpe.dictionary.CPEPart;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEWellFormedName;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import org.apache.commons.lang3.text.WordUtils;

/**
 * A software resource.
 *
 */
@JsonTypeName("Software")
public class SoftwareResource extends APIComposedResource<Fingerprint<Software>> implements IAssembler<Fingerprint<Software>>, IValidatable<SoftwareResource>
{
	private String m_vendor;
	private String m_family;
	private String m_product;
	private String m_version;
	private String m_type;
	/**
	 * When set, takes priority in assemble over every other input field, which are then ignored.
	 */
	private String m_cpe;

	@JsonCreator
	public SoftwareResource()
	{
		super();
	}

	/**
	 * Single-string creator: the string is kept as a raw CPE and parsed only in validation and
	 * assemble.
	 */
	@JsonCreator
	public SoftwareResource(String cpe)
	{
		super();

		m_cpe = cpe;
	}

	public SoftwareResource(Fingerprint<Software> fingerprint)
	{
		super(fingerprint);
	}


	@JsonProperty("vendor")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getVendor()
	{
		return m_object.getData().getVendor();
	}

	public SoftwareResource setVendor(String vendor)
	{
		m_vendor = vendor;
		return this;
	}

	@JsonProperty("family")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getFamily()
	{
		return m_object.getData().getFamily();
	}

	public SoftwareResource setFamily(String family)
	{
		m_family = family;
		return this;
	}

	@JsonProperty("product")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getProduct()
	{
		return m_object.getData().getProduct();
	}

	public SoftwareResource setProduct(String product)
	{
		m_product = product;
		return this;
	}

	@JsonProperty("version")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getVersion()
	{
		return m_object.getData().getVersion();
	}

	public SoftwareResource setVersion(String version)
	{
		m_version = version;
		return this;
	}

	@JsonProperty("type")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getType()
	{
		return m_object.getData().getType();
	}

	public SoftwareResource setType(String type)
	{
		m_type = type;
		return this;
	}

	@JsonProperty("description")
	@JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
	@Supported(from = APIVersion.V3)
	@ReadOnly
	public String getDescription()
	{
		return m_object.getData().getDescription();
	}

	@JsonProperty("cpe")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	@ReadOnly
	public String getCPE()
	{
		return null;
	}

	@Override
	public Fingerprint<Software> assemble()
	{
		Software software = null;
		if (m_cpe != null)
		{
			// Match returns null for a CPE whose part is not an application; the validation rule
			// on cpe checks for that same part. For example, a CPE with vendor example_vendor,
			// product http_server and version 2.4 yields vendor "Example_vendor", product "Http
			// Server" and version "2.4". Only the product has its underscores replaced before
			// capitalizeFully.
			software = match(new CPEWellFormedName(m_cpe));
		}
		else
		{
			software = new Software(m_vendor, m_family, m_product, m_version, m_type);
		}

		// Every assembled fingerprint gets the same fixed arguments, 1.0f and "asset-import",
		// whichever input path built the software.
		return new Fingerprint<>(1.0f, software, "asset-import");
	}

	@Override
	public Validation<SoftwareResource> validation()
	{
		// At least one of vendor, family, product or CPE must be defined. The CPE itself is
		// optional, but when present it is parsed and its part must be an application; otherwise
		// the message key asset.software.cpe.invalid applies.
		return new Validation<>(this)
			.oneOf(m_vendor, m_family, m_product, m_cpe)
			.isDefined()
			.withMessage("asset.software.name.missing")
			.property("cpe")
				.value(m_cpe)
				.optional()
				.verify(value -> CPEPart.fromString((new CPEWellFormedName(value)).getPart()) == CPEPart.APPLICATION).withMessage("asset.software.cpe.invalid");
	}

	/**
	 * Build software from the specified CPE.
	 *
	 * @param software The CPE of the software.
	 * @return The software, or null if not a valid CPE for an application.
	 */
	public Software match(CPEWellFormedName software)
	{
		// Make sure it is an application.
		if (CPEPart.fromString(software.getPart()) != CPEPart.APPLICATION)
			return null;

		// Take the values from the CPE's getters.
		return new Software(
				WordUtils.capitalizeFully(software.getVendor()),
				null,
				WordUtils.capitalizeFully(software.getProduct().replaceAll("_", " ")),
				WordUtils.capitalizeFully(software.getVersion()),
				null
				);
	}
}
