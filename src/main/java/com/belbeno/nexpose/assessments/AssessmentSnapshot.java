/*
 * Pairs one assessment summary with the date it describes; trends and comparisons hold these
 * snapshots rather than bare summaries.
 */
package com.belbeno.nexpose.assessments;

import java.util.Date;

public class AssessmentSnapshot {
	private Date m_date;
	private AssessmentSummary m_assessment;

	public AssessmentSnapshot (Date date, AssessmentSummary assessment) {
		m_date = date;
		m_assessment = assessment;
	}

	public AssessmentSummary getAssessment () { return m_assessment; }
	public Date getDate () { return m_date; }
}
