package com.belbeno.assessment.policy.repo;

public class PCKJarRepository {
}
