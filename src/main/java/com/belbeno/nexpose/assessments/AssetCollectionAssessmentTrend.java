/*
 * Labels a snapshot series with the asset collection it belongs to; unlike the single collection
 * assessment, this label can be replaced after construction through setName.
 */
package com.belbeno.nexpose.assessments;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;

public class AssetCollectionAssessmentTrend<T extends TypeSafeID<?>> extends AssessmentSummaryTrend {
	private IdentifiableAssetCollection<T> m_name;

	public AssetCollectionAssessmentTrend (IdentifiableAssetCollection<T> name) {
		m_name = name;
	}

	public IdentifiableAssetCollection<T> getName () { return m_name; }
	public void setName (IdentifiableAssetCollection<T> name) { m_name = name; }
}
