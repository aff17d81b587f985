package com.belbeno.nexpose.entity;

/**
 * The service of the stored search criteria of dynamic asset collections. The tag service and the
 * asset group controller are handed it; neither calls it yet.
 */
public class SearchCriteriaService
{
}
