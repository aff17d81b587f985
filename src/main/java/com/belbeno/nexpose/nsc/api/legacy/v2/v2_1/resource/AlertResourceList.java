/*
 * Concrete list type for alerts, giving Jackson a non-generic target whose element type survives
 * erasure.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import java.util.ArrayList;

public class AlertResourceList extends ArrayList<AlertResource>
{
}
