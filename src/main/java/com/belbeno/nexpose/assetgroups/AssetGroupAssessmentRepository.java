/*
 * Runs named SQL statements for asset-group assessments, trends, name searches, site scan targets
 * and risk breakdowns through the inherited query executor. Each method fetches SQL text by name
 * with getSQL, sometimes expanding list variables into it. It then binds named parameters and
 * hands the result set to a row mapper or an inline extractor. Many queries bind the current user
 * from the user-ID provider. List queries substitute a single -1 when no group IDs are given and
 * set an allGroups flag to true alongside it.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.lang.Pair;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroupSynopsis;
import com.belbeno.nex.domain.asset.group.dao.AssetGroupNameRowMapper;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.site.AggregateAssessment;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;

import static com.belbeno.spring.jdbc.query.Variables.vars;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

public class AssetGroupAssessmentRepository extends LegacyPreparedStatementDatabaseRepository {

	/**
	 * Lists group assessments sorted by a caller-chosen field name and direction, optionally
	 * limited to the given groups and to a row count.
	 */
	public List<AssetGroupAssessment> getAssetGroupAssessments (String column, Page.SortDirection direction, Integer limit, AssetGroupID... assetGroupIDs) {
    	// An empty list is replaced by a single -1 below, so the groupIDs variable always expands
    	// to at least one value; allGroups=true marks that case.
    	List<AssetGroupID> groupIDs = Arrays.asList(assetGroupIDs);
    	// One mapper serves two roles: it translates the sort field into a column for the SQL text
    	// and maps the returned rows.
    	AssetGroupAssessmentRowMapper rowMapper = new AssetGroupAssessmentRowMapper();
        // The sort text is spliced into the SQL after expansion, and only columns from the
        // mapper's table can appear in it. A null, zero or negative limit becomes
        // Integer.MAX_VALUE, so a limit of -5 returns all rows.
        return m_queryExecutor.query(
        	getSQL("q_getAssetGroupAssessments", vars().set("groupIDs", groupIDs.isEmpty() ? Collections.singleton(-1L) : groupIDs))
        		.replace("$(sort)", rowMapper.getColumnName(column) + " " + direction.toString()),
            params()
            	.set("userID",m_userIDProvider.getID())
            	.set("allGroups",assetGroupIDs == null || assetGroupIDs.length == 0)
            	.set("limit",limit == null || !NumberUtils.isPositive(limit) ? Integer.MAX_VALUE : limit),
            rowMapper
        );
    }

	/**
	 * Builds one time series per group between the duration's start and end dates, binding the
	 * duration's interval as text. Rows are folded into trends by group ID in the trend extractor.
	 */
	public Collection<AssetGroupAssessmentTrend> getAssetGroupAssessmentTrends (Duration duration, AssetGroupID... assetGroupIDs) {
    	List<AssetGroupID> groupIDs = Arrays.asList(assetGroupIDs);
    	AssetGroupAssessmentTrendRowMapper rowMapper = new AssetGroupAssessmentTrendRowMapper();
        return m_queryExecutor.query(
        	getSQL("q_getAssetGroupAssessmentTrends", vars().set("groupIDs", groupIDs.isEmpty() ? Collections.singleton(-1L) : groupIDs)),
            params()
            	.set("userID", m_userIDProvider)
            	.set("allGroups", assetGroupIDs == null || assetGroupIDs.length == 0)
            	.set("startDate", duration.getStartDate())
            	.set("endDate", duration.getEndDate())
            	.set("assessmentInterval", duration.getInterval().toString()),
            rowMapper
        );
    }

	/**
	 * Pages through groups whose names contain the search text anywhere; for example "web" is
	 * bound as "%web%". A null search string fails at once with a NullPointerException carrying
	 * the given message.
	 */
	public org.springframework.data.domain.Page<IdentifiableAssetCollection<AssetGroupID>> searchAssetGroups (String searchString, Pageable pageable) {
		Objects.requireNonNull(searchString, "The search string cannot be null.");
		
		Parameters parameters = params()
			.set("searchString", "%" + searchString + "%")
			.set(pageable)
			.set("userID", m_userIDProvider);
		
		AssetGroupNameRowMapper rowMapper = new AssetGroupNameRowMapper();

		// The pageable is bound into the parameters and also passed to both getSQL and
		// queryForPage.
		return m_queryExecutor.queryForPage(
			getSQL("q_searchAssetGroups", pageable, rowMapper),
			parameters,
			pageable,
			rowMapper
		);
	}
	
	/**
	 * Fetches dated group assessment figures for the start to end window and reduces them to a
	 * previous and latest snapshot pair. Either snapshot may be null when the query yields fewer
	 * than two rows.
	 */
	public AssessmentSummaryComparison getAssetGroupAssessmentBaselineComparison(String column, Page.SortDirection direction, Date startDate, Date endDate) {
    	AssetGroupAssessmentComparisonRowMapper rowMapper = new AssetGroupAssessmentComparisonRowMapper();
		return m_queryExecutor.query(
			getSQL("q_getAssetGroupAssessmentBaselineComparison"),
			params()
				.set("userID", m_userIDProvider)
				.set("startDate", startDate)
				.set("endDate", endDate),
				rowMapper
		);
	}
	
	/**
	 * Splits the site's group scan targets into included and excluded lists in one pass, using
	 * each row's included flag to choose the list.
	 */
	public Pair<List<IdentifiableAssetGroup>,List<IdentifiableAssetGroup>> getSiteAssetGroupTargets (SiteID siteID) {
		List<IdentifiableAssetGroup> included =  new ArrayList<>();
		List<IdentifiableAssetGroup> excluded =  new ArrayList<>();
		m_queryExecutor.query(
			getSQL("q_assetGroupScanTargets"),
			params()
				.set("siteID", siteID)
				.set("allGroups", true)
				.set("included", true),
			(ResultSetExtractor<Object>) (rs) -> {
				while (rs.next()) {
					// Each group carries only an ID, a name and a device count; the other synopsis
					// figures are zero, and the third constructor argument is null.
					IdentifiableAssetGroup assetGroup = new IdentifiableAssetGroup(new AssetGroupID(rs.getInt("group_id")), rs.getString("group_name"), null);
					assetGroup.setAssetGroupSynopsis(new IdentifiableAssetGroupSynopsis(assetGroup.getID(), rs.getInt("devices"), 0.0d, 0, 0, 0));
					if (rs.getBoolean("included")) {
						included.add(assetGroup);
					} else {
						excluded.add(assetGroup);
					}
				}
				// The extractor fills the enclosing lists as a side effect, so its own return
				// value is discarded.
				return null;
			}
		);
		return new Pair<List<IdentifiableAssetGroup>,List<IdentifiableAssetGroup>>(included, excluded); 
	}
	
	/**
	 * Adds scan-target rows for the site from the expanded assetGroupIDs list, binding the same
	 * included flag for the whole list.
	 */
	public void createAssetGroupScanTargets (SiteID siteID, List<AssetGroupID> assetGroupIDs, boolean included) {
		m_queryExecutor.update(
		getSQL("q_insertAssetGroupScanTargets", vars().set("assetGroupIDs", assetGroupIDs)),
		params().set("siteID", siteID).set("included", included));
	}
	
	/**
	 * This method and removeAllAssetGroupScanTargets share one delete statement. They differ only
	 * in the expanded list and the allGroups flag.
	 */
	public void removeAssetGroupScanTargets (SiteID siteID, List<AssetGroupID> assetGroupIDs) {
		m_queryExecutor.update(
			getSQL("q_deleteAssetGroupScanTargets", vars().set("assetGroupIDs", assetGroupIDs)),
			params().set("siteID", siteID).set("allGroups", false));
	}
	
	/**
	 * Passes the -1 placeholder list so the shared statement still expands, with allGroups=true as
	 * the flag that sets this call apart from the per-list removal.
	 */
	public void removeAllAssetGroupScanTargets (SiteID siteID) {
		m_queryExecutor.update(
			getSQL("q_deleteAssetGroupScanTargets", vars().set("assetGroupIDs", Collections.singleton(-1L))),
			params().set("siteID", siteID).set("allGroups", true));
	}
	
	/**
	 * Lists the group's assets, binding risk-score and vulnerability-count bounds as parameters.
	 * The max_risk_score value is paired with the assets in row order and is null when no rows
	 * come back.
	 */
	public Pair<Double,List<AssetAssessment>> getAssetsAssessment(AssetGroupID groupID, double startRiskScore, double endRiskScore, int startVulnCount, int endVulnCount) {
		return m_queryExecutor.query(getSQL("q_getAssetGroupAssetsAssessment"), params()
			.set("userID", m_userIDProvider)
			.set("groupID", groupID)
			.set("startRiskScore", startRiskScore)
			.set("endRiskScore", endRiskScore)
			.set("startVulnCount", startVulnCount)
			.set("endVulnCount", endVulnCount),
			(ResultSetExtractor<Pair<Double,List<AssetAssessment>>>) (rs) -> {
				List<AssetAssessment> assetAssessments = new ArrayList<>();
				Double maxRiskScore = null;
				while (rs.next()) {
					// Overwritten on every row, so the returned value is the one from the last row
					// read.
					maxRiskScore = rs.getDouble("max_risk_score");
					AssetAssessment assetAssessment = new AssetAssessment(new AssetID(rs.getLong("asset_id")), rs.getString("asset_name"), rs.getString("asset_ip"));
					assetAssessment.setVulnerabilities(rs.getLong("vulnerabilities"));
					assetAssessment.setRiskScore(rs.getDouble("risk_score"));
					assetAssessments.add(assetAssessment);
				}
				return new Pair<>(maxRiskScore, assetAssessments);
			});
	}
	
	/**
	 * Bins the group's assets into a dimension by dimension grid of risk score against
	 * vulnerability count. It returns the maximum risk score with one aggregate per occupied cell,
	 * plus one shared cell for assets whose risk score is zero or below.
	 */
	public Pair<Double, List<AggregateAssessment>> getAssetGroupAggregateAssessment(AssetGroupID groupID, int dimension) {
		return m_queryExecutor.query(
			getSQL("q_getAssetGroupAggregateAssessments"),
			params().set("userID", m_userIDProvider).set("groupID", groupID),
			(ResultSetExtractor<Pair<Double,List<AggregateAssessment>>>) (rs) -> {
				Double maxRiskScore = null;
				Long riskScoreStep = null;
				Long vulnerabilityStep = null;
				// Insertion order is kept, so the returned list follows the order in which each
				// cell was first met.
				Map<Long, AggregateAssessment> assessmentMap = new LinkedHashMap<>();
				while (rs.next()) {
					if (maxRiskScore == null) {
						// Read once from the first row and reused for every later row.
						maxRiskScore = rs.getDouble("max_riskscore");
					}
					Double riskScore = rs.getDouble("riskscore");
					Long vulnerabilities = rs.getLong("vulnerabilities");
					// Assets with no risk share the -1 bucket; others are binned on a dimension x dimension grid
					long id = -1L;
					if (riskScore > 0) {
						if (riskScoreStep == null) {
							// The step is fixed from the first row with positive risk, and the +1
							// keeps it above zero. For example, a maximum of 950 with dimension 10
							// gives a step of 96, and 950/96 truncates to 9, the last row.
							riskScoreStep = ((long) (maxRiskScore / dimension)) + 1;
						}
						if (vulnerabilityStep == null) {
							// Works the same way for vulnerabilities: a max_vulns of 40 with
							// dimension 10 gives a step of 5, so 40 vulnerabilities fall in column
							// 8.
							vulnerabilityStep = ((long) rs.getInt("max_vulns") / dimension) + 1;
						}
						// The cell id is the risk row times dimension plus the vulnerability
						// column. For example, risk 500 with step 96 gives row 5, and 23
						// vulnerabilities with step 5 give column 4, for id 54.
						id = (int) ((((long) (riskScore / riskScoreStep)) * dimension) + (vulnerabilities / vulnerabilityStep));
					}
					// A new cell starts at one asset with this row's figures. Later rows in the
					// same cell increment the count and pass their figures to the min/max setters.
					if (!assessmentMap.containsKey(id)) {
						AggregateAssessment aggregateAssessment = new AggregateAssessment();
						aggregateAssessment.setMinMaxRiskScore(riskScore);
						aggregateAssessment.setMinMaxVulnerabilities(vulnerabilities);
						aggregateAssessment.setAssets(1l);
						assessmentMap.put(id, aggregateAssessment);
					} else {
						AggregateAssessment aggregateAssessment = assessmentMap.get(id);
						aggregateAssessment.incrementAssets();
						aggregateAssessment.setMinMaxRiskScore(riskScore);
						aggregateAssessment.setMinMaxVulnerabilities(vulnerabilities);
					}
				}
				return new Pair<>(maxRiskScore, new ArrayList<AggregateAssessment>(assessmentMap.values()));
			});
	}
	
	/**
	 * Lists the sites tied to the group as site ID and name pairs, one pair per result row.
	 */
	public List<Pair<SiteID, String>> getSiteIDAndName(AssetGroupID assetGroupID) {
		return m_queryExecutor.query(
			getSQL("q_getSiteIDAndNameUsingGroupID"),
			params().set("groupID", assetGroupID),
			(rs,row) -> {
				return new Pair<SiteID, String>(new SiteID(rs.getInt("scan_config_id")),rs.getString("site_name"));
		});
	}

	/**
	 * Returns this instance typed as the concrete repository for the inherited base class.
	 */
	@Override
	protected AssetGroupAssessmentRepository self () { return this; }
}
