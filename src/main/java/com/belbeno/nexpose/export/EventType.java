package com.belbeno.nexpose.export;

/**
 * The kinds of entity whose events are exported.
 */
public enum EventType
{
    ASSET, ASSET_GROUP, SITE, SCAN, ENGINE, TAG, USER, VULNERABILITY_EXCEPTION;
}
