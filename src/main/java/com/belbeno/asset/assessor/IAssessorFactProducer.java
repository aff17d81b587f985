package com.belbeno.asset.assessor;

/**
 * The asset manager's service of facts about assets for the assessors, which the console's container holds for the host that
 * loads the service provider interface.
 */
public interface IAssessorFactProducer
{
}
