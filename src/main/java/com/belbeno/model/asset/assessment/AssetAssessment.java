package com.belbeno.model.asset.assessment;

public class AssetAssessment {
}
