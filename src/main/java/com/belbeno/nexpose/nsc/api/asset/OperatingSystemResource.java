/*
 * Serves an operating system in both directions. Getters read the wrapped OperatingSystem for JSON
 * output, and chainable setters collect input fields that assemble turns into a new
 * OperatingSystem. Description and system name are output-only: they are marked ReadOnly and have
 * no setter. Vendor, family, product, version, architecture and type appear only in the details
 * view, while description and system name also appear in the summary view.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.rest.json.ReadOnly;
import com.belbeno.validation.Validation;

/**
 * An operating system resource.
 *
 */
@JsonTypeName("Operating System")
public class OperatingSystemResource extends APIComposedResource<OperatingSystem> implements IAssembler<OperatingSystem>
{
	/**
	 * Input fields, filled only by the setters and read only by assemble; the getters never read
	 * them.
	 */
	private String m_vendor;
	private String m_family;
	private String m_product;
	private String m_version;
	private String m_architecture;
	private String m_type;

	public OperatingSystemResource()
	{
		super();
	}

	public OperatingSystemResource(OperatingSystem operatingSystem)
	{
		super(operatingSystem);
	}

	@JsonProperty("vendor")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getVendor()
	{
		return m_object.getVendor();
	}

	public OperatingSystemResource setVendor(String vendor)
	{
		m_vendor = vendor;
		return this;
	}

	@JsonProperty("family")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getFamily()
	{
		return m_object.getFamily();
	}

	public OperatingSystemResource setFamily(String family)
	{
		m_family = family;
		return this;
	}

	@JsonProperty("product")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getProduct()
	{
		return m_object.getProduct();
	}

	public OperatingSystemResource setProduct(String product)
	{
		m_product = product;
		return this;
	}

	@JsonProperty("version")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getVersion()
	{
		return m_object.getVersion();
	}

	public OperatingSystemResource setVersion(String version)
	{
		m_version = version;
		return this;
	}

	@JsonProperty("architecture")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getArchitecture()
	{
		return m_object.getArchitecture();
	}

	public OperatingSystemResource setArchitecture(String arch)
	{
		m_architecture = arch;
		return this;
	}

	@JsonProperty("type")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.V3)
	public String getType()
	{
		return m_object.getType();
	}

	public OperatingSystemResource setType(String type)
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
		return m_object.getDescription();
	}

	@JsonProperty("systemName")
	@JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
	@Supported(from = APIVersion.V3)
	@ReadOnly
	public String getSystemName()
	{
		return m_object.getSystemName();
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
	public OperatingSystem assemble()
	{
		// Rejects input that names no operating system. At least one of vendor, family or product
		// must be defined, checked before anything is built, with the message key
		// asset.os.name.missing. Version, architecture and type alone are not enough: for example,
		// input with only a version of "10" fails, while a family alone passes.
		new Validation<>(this)
			.oneOf(m_vendor, m_family, m_product)
			.isDefined()
			.withMessage("asset.os.name.missing")
			.enforce();

		// Setter fields go in constructor order: vendor, family, product, version, architecture,
		// type. Any field never set stays null.
		return new OperatingSystem(m_vendor, m_family, m_product, m_version, m_architecture, m_type);
	}
}
