package com.belbeno.assessment.policy;

public class PolicyBenchmark {
}
