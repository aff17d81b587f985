/*
 * Wraps a Schedule for JSON output and lists each of its repeaters as a ScheduleRepeaterResource
 * under "schedules". A new list is built on every call, so changes to the schedule show up on the
 * next read.
 */
package com.belbeno.nexpose.nsc.api.site.schedule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.scheduler.Schedule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScheduleResource extends APIComposedResource<Schedule>
{
  private final Schedule m_schedule;

  public ScheduleResource(Schedule schedule)
  {
    m_schedule = schedule;
  }

  @JsonProperty("schedules")
  @JsonView(APIViews.DetailsView.class)
  @Supported(from = APIVersion.EXPERIMENTAL)
  public List<ScheduleRepeaterResource> getRepeaters()
  {
    final List<ScheduleRepeaterResource> repeaters = new ArrayList<>();
    for (final Iterator<?> it = m_schedule.getRepeaters(); it.hasNext(); )
    {
      // The cast expects every repeater in the schedule to be a ScanRepeater; any other type
      // throws ClassCastException.
      final ScanRepeater repeater = (ScanRepeater) it.next();
      repeaters.add(new ScheduleRepeaterResource(repeater));
    }
    return repeaters;
  }
}
