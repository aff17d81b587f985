package com.belbeno.assessment.policy.repositories;

public class BaseFileRepository<T> {
}
