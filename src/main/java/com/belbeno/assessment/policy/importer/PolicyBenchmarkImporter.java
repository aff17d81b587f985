package com.belbeno.assessment.policy.importer;

public class PolicyBenchmarkImporter {
}
