package com.belbeno.nexpose.nsc.api.legacy.v1_2.scan;

import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.util.DateFormatISO8601;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Summary of a scan on an engine: the same element that the 1.1 API writes in
 * ScanRequestHandler.writeScanSummary, with its task, node and vulnerability counts.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class ScanSummary {

  private long m_scanID;
  private int m_siteID;
  private int m_engineID;
  private String m_startTime = "";
  private String m_endTime;
  private String m_status = "unknown";
  private String m_message;
  private Tasks m_tasks;
  private Nodes m_nodes;
  private List<Vulnerabilities> m_vulnerabilities = new ArrayList<Vulnerabilities>();

  /**
   * Constructor for deserialization.
   */
  public ScanSummary() {}

  /**
   * @param engineID the engine that runs the scan.
   * @param scanID the scan.
   * @param siteID the site of the scan.
   * @param stats the statistics of the scan; without them only the IDs and an "unknown" status
   *        are written.
   */
  public ScanSummary(int engineID, long scanID, int siteID, ScanStatistics stats) {
    m_engineID = engineID;
    m_scanID = scanID;
    m_siteID = siteID;
    if (stats != null) {
      DateFormatISO8601 dateFormat = new DateFormatISO8601();
      m_startTime = dateFormat.format(new Date(stats.startTime()));
      if (stats.finishTime() != -1) {
        m_endTime = dateFormat.format(new Date(stats.finishTime()));
      }
      m_status = getScanStatus(stats.status());
      m_message = stats.finishReason();
      m_tasks = new Tasks(stats.tasksPending(), stats.tasksActive(), stats.tasksCompleted());
      m_nodes = new Nodes(stats.getLiveNodeCount(), stats.getDeadNodeCount(), stats.getFilteredNodeCount(),
          stats.getUnresolvedNodeCount(), stats.getUnknownNodeCount());
      for (int i = 1; i <= 10; ++i) {
        m_vulnerabilities.add(new Vulnerabilities("vuln-exploit", i, stats.getVulnerableExploitCount(i)));
      }
      for (int i = 1; i <= 10; ++i) {
        m_vulnerabilities.add(new Vulnerabilities("vuln-version", i, stats.getVulnerableVersionCount(i)));
      }
      for (int i = 1; i <= 10; ++i) {
        m_vulnerabilities.add(new Vulnerabilities("vuln-potential", i, stats.getVulnerablePotentialCount(i)));
      }
      m_vulnerabilities.add(new Vulnerabilities("not-vuln-exploit", null, stats.getNotVulnerableExploitCount()));
      m_vulnerabilities.add(new Vulnerabilities("not-vuln-version", null, stats.getNotVulnerableVersionCount()));
      m_vulnerabilities.add(new Vulnerabilities("error", null, stats.getVulnerabilityErrorCount()));
      // "disabled" combines the scans skipped as DoS and as disabled.
      m_vulnerabilities.add(new Vulnerabilities("disabled", null, stats.getSkippedDoSCount() + stats.getSkippedDisabledCount()));
      m_vulnerabilities.add(new Vulnerabilities("other", null, stats.getUnknownCount()));
    }
  }

  /**
   * The status names of the 1.1 API.
   */
  private static String getScanStatus(byte scanStatus) {
    switch (scanStatus) {
      case -1: return "aborted";
      case 1: return "running";
      case 2: return "finished";
      case 3: return "stopped";
      case 4: return "error";
      case 5: return "paused";
      case 6: return "dispatched";
      case 7: return "integrating";
      default: return "unknown";
    }
  }

  @XmlAttribute(name = "scan-id", required = true)
  public long getScanID() {
    return m_scanID;
  }

  @XmlAttribute(name = "site-id", required = true)
  public int getSiteID() {
    return m_siteID;
  }

  @XmlAttribute(name = "engine-id", required = true)
  public int getEngineID() {
    return m_engineID;
  }

  /**
   * Always empty, as in the 1.1 API.
   */
  @XmlAttribute(name = "name")
  public String getName() {
    return "";
  }

  @XmlAttribute(name = "startTime")
  public String getStartTime() {
    return m_startTime;
  }

  /**
   * Null, and so not written, while the scan has not finished.
   */
  @XmlAttribute(name = "endTime")
  public String getEndTime() {
    return m_endTime;
  }

  @XmlAttribute(name = "status", required = true)
  public String getStatus() {
    return m_status;
  }

  @XmlElement(name = "message")
  public String getMessage() {
    return m_message;
  }

  @XmlElement(name = "tasks")
  public Tasks getTasks() {
    return m_tasks;
  }

  @XmlElement(name = "nodes")
  public Nodes getNodes() {
    return m_nodes;
  }

  @XmlElement(name = "vulnerabilities")
  public List<Vulnerabilities> getVulnerabilities() {
    return m_vulnerabilities;
  }

  /**
   * The task counts of a scan.
   */
  @XmlType(name = "ScanSummaryTasks")
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Tasks {
    @XmlAttribute(name = "pending")
    private int m_pending;
    @XmlAttribute(name = "active")
    private int m_active;
    @XmlAttribute(name = "completed")
    private int m_completed;

    public Tasks() {}

    public Tasks(int pending, int active, int completed) {
      m_pending = pending;
      m_active = active;
      m_completed = completed;
    }
  }

  /**
   * The node counts of a scan.
   */
  @XmlType(name = "ScanSummaryNodes")
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Nodes {
    @XmlAttribute(name = "live")
    private int m_live;
    @XmlAttribute(name = "dead")
    private int m_dead;
    @XmlAttribute(name = "filtered")
    private int m_filtered;
    @XmlAttribute(name = "unresolved")
    private int m_unresolved;
    @XmlAttribute(name = "other")
    private int m_other;

    public Nodes() {}

    public Nodes(int live, int dead, int filtered, int unresolved, int other) {
      m_live = live;
      m_dead = dead;
      m_filtered = filtered;
      m_unresolved = unresolved;
      m_other = other;
    }
  }

  /**
   * The count of the vulnerability results of a status, and of a severity for the vulnerable ones.
   */
  @XmlType(name = "ScanSummaryVulnerabilities")
  @XmlAccessorType(XmlAccessType.NONE)
  public static class Vulnerabilities {
    @XmlAttribute(name = "status")
    private String m_status;
    @XmlAttribute(name = "severity")
    private Integer m_severity;
    @XmlAttribute(name = "count")
    private int m_count;

    public Vulnerabilities() {}

    public Vulnerabilities(String status, Integer severity, int count) {
      m_status = status;
      m_severity = severity;
      m_count = count;
    }
  }
}
