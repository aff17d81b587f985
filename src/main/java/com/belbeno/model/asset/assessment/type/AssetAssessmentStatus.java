package com.belbeno.model.asset.assessment.type;

public class AssetAssessmentStatus {
}
