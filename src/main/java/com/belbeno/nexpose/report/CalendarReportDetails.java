/*
 * Holds the identity of a scheduled report: its config id, its set of sites, a schedule and a
 * name. The constructor goes through the setters, so the non-null config id and non-blank name
 * rules hold from construction on, while the schedule may be null. equals and hashCode both cover
 * all four fields, and the sites are compared as a set.
 */
package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.scheduler.Schedule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class CalendarReportDetails {
   private Set<SiteID> m_siteIDs;
   private Schedule m_schedule;
   private ReportConfigID m_configID;
   private String m_name;

   public CalendarReportDetails(ReportConfigID configID, Collection<SiteID> siteIDs, Schedule schedule, String name) {
      // The set must exist before setSites runs, because setSites clears and refills it rather
      // than assigning a new one.
      this.m_siteIDs = new HashSet();
      this.setConfigID(configID);
      this.setSites(siteIDs);
      this.setSchedule(schedule);
      this.setName(name);
   }

   public void setSchedule(Schedule schedule) {
      this.m_schedule = schedule;
   }

   public Schedule getSchedule() {
      return this.m_schedule;
   }

   /**
    * The contents are replaced in place, and duplicate ids collapse. A null collection makes
    * addAll throw NullPointerException after the old ids are already cleared.
    */
   public void setSites(Collection<SiteID> siteIDs) {
      this.m_siteIDs.clear();
      this.m_siteIDs.addAll(siteIDs);
   }

   public Set<SiteID> getSites() {
      return Contracts.nonNullImmutableSet(this.m_siteIDs);
   }

   public ReportConfigID getConfigID() {
      return this.m_configID;
   }

   public void setConfigID(ReportConfigID configID) {
      if (configID == null) {
         throw new IllegalArgumentException("The configID parameter cannot be null or empty.");
      } else {
         this.m_configID = configID;
      }
   }

   public void setName(String name) {
      // A name made only of whitespace is rejected, but a valid name is stored untrimmed.
      if (name != null && !name.trim().isEmpty()) {
         this.m_name = name;
      } else {
         throw new IllegalArgumentException("The name parameter cannot be null or empty.");
      }
   }

   public String getName() {
      return this.m_name;
   }

   @Override
   public int hashCode() {
      HashCodeBuilder h = new HashCodeBuilder();
      h.append(CalendarReportDetails.class);
      h.append(this.m_configID);
      h.append(this.m_siteIDs);
      h.append(this.m_schedule);
      h.append(this.m_name);
      return h.toHashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      } else if (this == obj) {
         return true;
      } else {
         if (obj instanceof CalendarReportDetails) {
            CalendarReportDetails report = (CalendarReportDetails)obj;
            if (!this.m_configID.equals(report.m_configID)) {
               return false;
            }

            // The schedule is the only field that can be null, so it gets a null-safe comparison;
            // two details with null schedules and equal other fields are equal.
            if (this.m_schedule == null ? report.m_schedule != null : !this.m_schedule.equals(report.m_schedule)) {
               return false;
            }

            if (!this.m_siteIDs.equals(report.m_siteIDs)) {
               return false;
            }

            if (!this.m_name.equals(report.m_name)) {
               return false;
            }
         } else {
            return false;
         }

         return true;
      }
   }
}
