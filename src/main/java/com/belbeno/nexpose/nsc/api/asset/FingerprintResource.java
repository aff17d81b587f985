/*
 * Exposes a wrapped IFingerprint as a read-only JSON resource. Each getter reads straight from the
 * wrapped object, and the view annotations decide which fields appear: only the description shows
 * in the summary view, while vendor, family, product and version are added in the details view.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;

/**
 * A fingerprint resource.
 *
 */
@JsonTypeName("Fingerprint")
public class FingerprintResource extends APIComposedResource<IFingerprint>
{
	public FingerprintResource(IFingerprint fingerprint)
	{
		super(fingerprint);
	}

	@JsonProperty("description")
	@JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getDescription()
	{
		return m_object.getDescription();
	}
	
	@JsonProperty("vendor")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getName()
	{
		return m_object.getVendor();
	}
	
	@JsonProperty("family")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getFamily()
	{
		return m_object.getFamily();
	}
	
	@JsonProperty("product")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getProduct()
	{
		return m_object.getProduct();
	}
	
	@JsonProperty("version")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getVersion()
	{
		// Flattens the fingerprint's version object to its version string for output.
		return m_object.getVersion().getVersionString();
	}
}
