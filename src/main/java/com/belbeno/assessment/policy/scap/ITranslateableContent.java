package com.belbeno.assessment.policy.scap;

public interface ITranslateableContent {
}
