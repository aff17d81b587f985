package com.belbeno.assessment.policy.repo;

public class PCKFileRepository {
}
