package com.belbeno.assessment.policy.importer;

public class PolicyBenchmarkImporterException extends Exception {

    public PolicyBenchmarkImporterException(String message) {
        super(message);
    }
}
