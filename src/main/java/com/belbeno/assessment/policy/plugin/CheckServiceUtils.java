package com.belbeno.assessment.policy.plugin;

public class CheckServiceUtils {
}
