/*
 * Console-wide settings: the risk model ID and its configuration, the risk recalculation duration,
 * targets excluded from all sites, and preferences keyed by SiloSetting. The risk model ID starts
 * as "real_risk". The recalculation duration starts null and can be read as null until set, yet
 * both setters reject null. Excluded targets are wrapped in a new ScanTargets on set. The getter
 * returns unmodifiableScanTargets rather than the held field.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.scan.ScanTargets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Global console settings.
 */
public class GlobalSettings {

  /**
   * The risk model ID.
   */
  private String m_riskModelID;
  /**
   * The configuration for the risk model associated with the risk model ID.
   */
  private RiskConfig m_riskConfig;

  /**
   * The duration for recalculating risks.
   */
  private String m_recalculationDuration;

  /**
   * Set of targets that are excluded from all sites.
   */
  private ScanTargets m_excludeTargets;

  /**
   * The map is final, so setSiloSettings merges into it and never replaces it. Keys absent from
   * the argument keep their previous values.
   */
  private final Map<SiloSetting, String> m_siloSettings = new HashMap<>();

  /**
   * Constructor.
   */
  public GlobalSettings() {
    m_excludeTargets = new ScanTargets();
    m_riskModelID = "real_risk";
  }

  public String getRiskModelID() {
    return m_riskModelID;
  }

  public void setRiskModelID(final String riskModelID) {
    if (riskModelID == null) {
      throw new IllegalArgumentException("The risk model ID must be specified");
    }

    m_riskModelID = riskModelID;
  }

  public RiskConfig getRiskConfig() {
    return m_riskConfig;
  }

  public void setRiskConfig(final RiskConfig config) {
    m_riskConfig = config;
  }


  public ScanTargets getExcludedScanTargets() {
    return m_excludeTargets.unmodifiableScanTargets();
  }

  public void setExcludedScanTargets(final ScanTargets targets) {
    m_excludeTargets = new ScanTargets(targets);
  }

  public void setSiloSettings(final Map<SiloSetting, String> siloSettings) {
    Objects.requireNonNull(siloSettings, "The silo settings cannot be null");
    // Later entries overwrite existing keys. A null key or value inside the argument is not
    // checked here.
    m_siloSettings.putAll(siloSettings);
  }

  public void setSiloSetting(final SiloSetting key, final String value) {
    Objects.requireNonNull(key, "The silo setting key cannot be null");
    Objects.requireNonNull(value, "The silo setting value cannot be null");
    m_siloSettings.put(key, value);
  }

  public String getGlobalPreference(final SiloSetting key) {
    Objects.requireNonNull(key, "The silo setting key cannot be null");
    // Returns null for a setting that was never stored.
    return m_siloSettings.get(key);
  }

  public boolean isCrossSiteCorrelationEnabled() {
    // parseBoolean yields false for an unset setting or any text other than a case-insensitive
    // "true".
    return Boolean.parseBoolean(m_siloSettings.get(SiloSetting.CROSS_SITE_CORRELATION_ENABLED));
  }

  public String getRecalculationDuration() {
    return m_recalculationDuration;
  }

  public void setRecalculationDuration(final String recalculationDuration) {
    if (recalculationDuration == null) {
      throw new IllegalArgumentException("The recalculation duration must be specified.");
    }
    m_recalculationDuration = recalculationDuration;
  }
}
