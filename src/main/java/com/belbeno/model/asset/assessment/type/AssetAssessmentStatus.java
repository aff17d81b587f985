package com.belbeno.model.asset.assessment.type;

/**
 * How far the assessment of an asset got.
 */
public enum AssetAssessmentStatus {
    IN_PROGRESS,
    COMPLETE,
    FAILED
}
