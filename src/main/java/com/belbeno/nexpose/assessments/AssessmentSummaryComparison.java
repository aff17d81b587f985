/*
 * Holds two dated snapshots, previous and latest, for comparison; the comparison row mapper leaves
 * either one null when too few rows come back.
 */
package com.belbeno.nexpose.assessments;

public class AssessmentSummaryComparison {
	private AssessmentSnapshot m_previous;
	private AssessmentSnapshot m_latest;

	public AssessmentSummaryComparison (AssessmentSnapshot previous, AssessmentSnapshot latest) {
		m_previous = previous;
		m_latest = latest;
	}

	public AssessmentSnapshot getPrevious () { return m_previous; }
	public AssessmentSnapshot getLatest () { return m_latest; }
}
