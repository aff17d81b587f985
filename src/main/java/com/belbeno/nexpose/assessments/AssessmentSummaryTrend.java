/*
 * Collects dated snapshots into a time series in insertion order; addAssessment wraps each summary
 * in a snapshot, and the getter hands out the backing list itself.
 */
package com.belbeno.nexpose.assessments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class AssessmentSummaryTrend {
	private Collection<AssessmentSnapshot> m_assessments = new ArrayList<AssessmentSnapshot>();

	public Collection<AssessmentSnapshot> getAssessments () { return m_assessments; }

	public void addAssessment (Date date, AssessmentSummary assessment) {
		m_assessments.add(new AssessmentSnapshot(date, assessment));
	}
}
