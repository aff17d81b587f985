/*
 * Presents a stored asset group as an API resource. Each getter reads from the wrapped group and
 * is exposed as a JSON property in the summary view, the details view, or both. The constructor
 * adds links to the controller endpoints for the group's tags, assets and users, all built from
 * the group's ID. Some values are derived rather than copied: the type string, the summed
 * vulnerability count and the rounded risk score.
 */
package com.belbeno.nexpose.nsc.api.asset.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

@SuppressWarnings("unused")
public class AssetGroupResource extends APIIdentifiableResource<IdentifiableAssetGroup, AssetGroupID>
{
	public AssetGroupResource(){}

	public AssetGroupResource(IdentifiableAssetGroup assetGroup, ISelfLinkBuilder<IdentifiableAssetGroup> linkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory ) {
		super( assetGroup, linkBuilder, linkBuilderFactory );

		// Each link is built by recording a call on `AssetGroupResourceController` with this
		// group's ID. The relation names contain spaces, and clients must match them exactly.
		add( linkThat( invokes( AssetGroupResourceController.class ).getAssetGroupTags( m_object.getID()) ).withRel( "Asset Group Tags" ) );
		add( linkThat( invokes( AssetGroupResourceController.class ).getAssetGroupAssets( m_object.getID()) ).withRel( "Asset Group Assets" ) );
		add( linkThat( invokes( AssetGroupResourceController.class ).getAssetGroupUsers( m_object.getID()) ).withRel( "Asset Group Users" ) );

	}  // end constructor


	/**
	 * The ID, name and type appear in both views. The remaining properties appear only in the
	 * details view.
	 */
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public AssetGroupID getID() { return m_object.getID(); }

	@JsonProperty("groupName")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getGroupName () { return m_object.getGroupName(); }

	@JsonProperty("description")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getDescription () { return m_object.getDescription(); }
	
	@JsonProperty("searchCriteria")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public JsonNode getSearchCriteria () { return ( null != m_object.getSearchCriteria() ? m_object.getSearchCriteria().getJson() : null ); }

	@JsonProperty("type")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public String getType() { return ( m_object.isDynamic() ? "Dynamic" : "Static" ); }

	@JsonProperty("assets")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public int getNumberOfAssets() { return m_object.getAssetCount(); }

	@JsonProperty("vulnerabilities")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public int getNumberOfVulnerabilities() { return m_object.getCriticalVulns() + m_object.getModerateVulns() + m_object.getSevereVulns(); }

	@JsonProperty("riskScore")
	@JsonView(APIViews.DetailsView.class)
	@Supported(from = APIVersion.EXPERIMENTAL)
	public double getRiskScore() {

		final double   score = m_object.getAssetGroupSynopsis().getRiskScore();

		// `round` gets 1 as its second argument for scores under 100 and 0 for scores from 100 up.
		// For example 99.9 passes 1 and 100.0 passes 0.
		return round(score, ( score < 100.0 ? 1 : 0 ));

	}  // end method:  getRiskScore()

}  // end class:  AssetGroupResource
