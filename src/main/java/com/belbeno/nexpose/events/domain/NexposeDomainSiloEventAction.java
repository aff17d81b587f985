package com.belbeno.nexpose.events.domain;

/**
 * What happened to a domain object of a silo: created, updated or deleted.
 */
public enum NexposeDomainSiloEventAction
{
    CREATED, UPDATED, DELETED;
}
