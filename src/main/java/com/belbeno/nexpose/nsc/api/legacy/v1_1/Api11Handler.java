/*
 * Inherits all behavior from Api10Handler and adds no members.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.nexpose.nsc.api.legacy.v1_0.Api10Handler;

@SuppressWarnings({"serial", "javadoc"})
public class Api11Handler extends Api10Handler {}
