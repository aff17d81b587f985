/*
 * Adds an identifying asset collection label to a summary, so one generic type serves any asset
 * collection keyed by a type-safe ID.
 */
package com.belbeno.nexpose.assessments;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;

public class AssetCollectionAssessment<T extends TypeSafeID<?>> extends AssessmentSummary {
	private IdentifiableAssetCollection<T> m_name;

	public AssetCollectionAssessment (IdentifiableAssetCollection<T> name) {
		m_name = name;
	}

	public IdentifiableAssetCollection<T> getName () { return m_name; }
}
