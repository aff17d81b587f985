package com.belbeno.model.asset.assessment.type;

public enum AssessmentResultStatus {
}
