package com.belbeno.nexpose.tags;

import com.belbeno.lang.Pair;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assessments.AssessmentSnapshot;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class TagAssessmentRepository extends LegacyPreparedStatementDatabaseRepository {

	/**
	 * TagAssessmentRepository - Constructor
	 */
	public TagAssessmentRepository() {
	}	// TagAssessmentRepository

	@Override
	protected TagAssessmentRepository self() {
		return this;
	}

	/**
	 * This method returns an AssessmentSummaryComparison object which represents the riskiest tag for which the user has access.
	 *
	 * @return AssessmentSummaryComparison
	 */
	public AssessmentSummaryComparison getRiskiestTagSummary() {
		// Only the first row is read, so the query's own ordering decides which tag counts as
		// riskiest.
		AssessmentSnapshot snapshot = m_queryExecutor.query(
				getSQL("q_getRiskiestTagAssessment"),
				Parameters.params().set("userID", m_userIDProvider.getID()),
				(ResultSetExtractor<AssessmentSnapshot>) resultSet -> {
					// The query returns null result if no tag is available to the user.
					if (resultSet.next()) {
						TagID tagID = new TagID(resultSet.getInt("tag_id"));
						String name = resultSet.getString("tag_name");
						String type = resultSet.getString("tag_type");
						String color = resultSet.getString("tag_color");

						TagAssessment tagAssessment = new TagAssessment(tagID, name, type, color);
						tagAssessment.setRiskScore(resultSet.getDouble("risk_score"));

						// The snapshot time is when this row is read, not a time stored with the
						// assessment.
						return new AssessmentSnapshot(new Date(), tagAssessment);
					}

					return null;
				}
		);

		// The first argument is always null here, and the snapshot is null when the user can see
		// no tag; callers still get a comparison object.
		return new AssessmentSummaryComparison(null, snapshot);
	}

	/**
	 * For each tag type return the aggregated risk score from
	 * all assets that are to the tag of this type and the user has access to.
	 *
	 * @param userID An ID that represents the user
	 * @return        A Map in which key is the tag type and the value is the aggregated risk score (float) of the type
	 */
	public Map<String, Float> getTagTypeRiskScores(UserID userID) {
		Objects.requireNonNull(userID, "The userID parameter cannot be null");

		return m_queryExecutor.query(
				getSQL("q_getTotalRiskScoreByType"),
				Parameters.params().set("userID", userID),
				(ResultSetExtractor<Map<String, Float>>) resultSet -> {
					Map<String, Float> typeRiskScoreMap = new HashMap<>();

					// Fill the map with the result returned from the query.
					while (resultSet.next()) {
						// JDBC getFloat gives 0 for a SQL NULL, so a NULL sum looks like a zero
						// score.
						float riskScore = resultSet.getFloat("riskscore");
						typeRiskScoreMap.put(
								resultSet.getString("tag_type"), // Tag type is the key.
								riskScore);
					}

					// Include all valid tag types in the returned Map, even if they aren't associated with
					// any assets. Add them with a score of zero.
					for(String tagType : Tag.VALID_TYPES) {
						// Types the query returned keep their score, including any not in
						// VALID_TYPES; if a type appears twice, the later row wins.
						if (! typeRiskScoreMap.containsKey(tagType)) {
							typeRiskScoreMap.put(tagType, 0.0F);
						}
					}

					return typeRiskScoreMap;
				}
		);
	}

	/**
	 * Return the identity of the tag associated with the highest risk score for the specified user.
	 *
	 * @param userID An ID that represents the user
	 * @return Pair with the tag and risk score (float)
	 */
	public Pair<IdentifiableTag, Float> getHighestTagRisk(UserID userID) {
		Objects.requireNonNull(userID, "The userID parameter cannot be null");

		return m_queryExecutor.query(
				getSQL("q_getHighestRiskTagForUser"),
				Parameters.params().set("userID", userID),
				(ResultSetExtractor<Pair<IdentifiableTag, Float>>) resultSet -> {
					// Only the first row is looked at; if its score is zero or below, null is
					// returned without reading later rows.
					if (resultSet.next()) {
						// We're still interested only in the tags with risk score grater than zero.
						// Otherwise, the method will return null object.
						float riskScore = resultSet.getFloat("riskscore");
						if (riskScore > 0) {
							IdentifiableTag tag = new IdentifiableTag(
									new TagID(resultSet.getInt("tag_id")),
									resultSet.getString("tag_name"),
									resultSet.getString("tag_type"),
									resultSet.getString("tag_value"),
									resultSet.getString("tag_source"),
									new UserID(resultSet.getInt("tag_creator_user_id")),
									resultSet.getDate("tag_creation_date")
							);

							return new Pair<>(tag, riskScore);
						}
					}

					return null;
				}
		);
	}

	public float getRiskModifierForAsset(AssetID assetID) {
		// The asset ID is bound through its TypeSafeLongID type, and the single row's
		// risk_modifier is returned.
		return m_queryExecutor.queryForObject(
				getSQL("q_getRiskModifierForAsset"),
				Parameters.params().set("assetID", (TypeSafeLongID) assetID),
				(resultSet, rowNumber) -> resultSet.getFloat("risk_modifier")
		);
	}
}
