package com.belbeno.assessment.policy;

/**
 * The file system of the policy content: the benchmark files and OVAL content of each resource group.
 */
public class PolicyFileSystem {
}
