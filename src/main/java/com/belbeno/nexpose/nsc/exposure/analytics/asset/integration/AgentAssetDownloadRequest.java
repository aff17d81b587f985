/*
 * Binds an agent asset download request from JSON through a Jackson creator constructor, which
 * fills defaults for an omitted time window or omitted paging values so the getters can return
 * primitives. After construction every field except the unstored console name can be overwritten
 * through its setter.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Model class used to bind to incoming agent asset download requests.
 */
public class AgentAssetDownloadRequest {
  
  private long m_endTime;
  private long m_startTime;
  private int m_offset;
  private int m_pageSize;
  private byte[] m_licenseJarFile;
  private String m_consoleId;
  
  /**
   * The boxed parameter types let Jackson pass null for absent properties, which the defaults
   * below rely on; consoleName is accepted but never stored.
   */
  @JsonCreator
  public AgentAssetDownloadRequest(@JsonProperty("endTime")Long endTime,
                                   @JsonProperty("startTime")Long startTime,
                                   @JsonProperty("licenseJarFile")byte[] licenseJarFile,
                                   @JsonProperty("consoleId")String consoleId,
                                   @JsonProperty("consoleName")String consoleName,
                                   @JsonProperty("offset")Integer offset,
                                   @JsonProperty("pageSize")Integer pageSize
                                   )  {
    m_licenseJarFile=licenseJarFile;
    this.m_consoleId=consoleId;
    // A missing end time becomes the current clock time; it must be resolved before the start
    // time, whose default is derived from it.
    this.m_endTime = endTime==null?System.currentTimeMillis():endTime;
    // A missing start time becomes one day before the end time; for example an end of 172,800,000
    // ms gives a start of 86,400,000 ms.
    this.m_startTime = startTime==null? Instant.ofEpochMilli(m_endTime).minus(1,ChronoUnit.DAYS).toEpochMilli():startTime;
    this.m_offset=offset==null?0:offset;
    // Absent paging values mean the first record (offset 0) and pages of 100.
    this.m_pageSize=pageSize==null?100:pageSize;
  }       
   
  public long getEndTime() {
    return m_endTime;
  }

  public void setEndTime(long m_endTime) {
    this.m_endTime = m_endTime;
  }

  public long getStartTime() {
    return m_startTime;
  }

  public void setStartTime(long m_startTime) {
    this.m_startTime = m_startTime;
  }

  public int getOffset() {
    return m_offset;
  }

  public void setOffset(int m_offset) {
    this.m_offset = m_offset;
  }

  public int getPageSize() {
    return m_pageSize;
  }

  public void setPageSize(int m_pageSize) {
    this.m_pageSize = m_pageSize;
  }

  public byte[] getLicenseJarFile() {
    return m_licenseJarFile;
  }

  public void setLicenseJarFile(byte[] licenseJarFile) {
    this.m_licenseJarFile = licenseJarFile;
  }

  public String getConsoleId() {
    return m_consoleId;
  }

  public void setConsoleId(String consoleId) {
    this.m_consoleId = consoleId;
  }

  

}
