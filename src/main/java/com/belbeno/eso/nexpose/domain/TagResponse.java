package com.belbeno.eso.nexpose.domain;

/**
 * The outcome of tagging assets.
 */
public enum TagResponse
{
   SUCCEED,
   TAG_MISSING,
   TAG_NOT_CREATED
}
