package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.IScanManager;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Potential statuses for a scan engine.
 */
@XmlType
@XmlEnum
public enum EngineStatus {
  /**
   * The XmlEnumValue strings must stay equal to the toString results so that XML and text forms
   * agree.
   */
  @XmlEnumValue(value = "active")
  ACTIVE,
  @XmlEnumValue(value = "pending-authorization")
  PENDING_AUTH,
  @XmlEnumValue(value = "incompatible")
  INCOMPATIBLE,
  @XmlEnumValue(value = "not-responding")
  NOT_RESPONDING,
  @XmlEnumValue(value = "unknown")
  UNKNOWN;

  /**
   * Gets the status from an engine instance, if available.
   *
   * @param engineID the engine identifier.
   * @param manager the scan manager containing the remote engine's status.
   * @return the engine status, or UNKNOWN if it can't be determined.
   * @deprecated Use the {@link #getStatus(EngineID, IEngineInfoService)} function.
   */
  @Deprecated
  public static EngineStatus getStatus(EngineID engineID, IMasterScanManager manager) {
    // Starts as UNKNOWN, which is what is returned when the manager has no scan manager for the
    // engine.
    EngineStatus status = UNKNOWN;
    try {
      IScanManager scanMgr = manager.getScanManager(engineID);
      if (scanMgr != null) {
        // Only an NSEScanManager reports a status code. Any other scan manager is taken as active.
        if (scanMgr instanceof NSEScanManager) {
          // Status codes: 'A' active, 'D' not responding, 'I' incompatible, 'P' pending authorization.
          switch (((NSEScanManager) scanMgr).getScanEngineStatus(false)) {
            case 65:
              status = EngineStatus.ACTIVE;
              break;
            case 68:
              status = NOT_RESPONDING;
              break;
            case 73:
              status = EngineStatus.INCOMPATIBLE;
              break;
            case 80:
              status = EngineStatus.PENDING_AUTH;
              break;
            default:
              status = UNKNOWN;
              break;
          }
        } else {
          status = ACTIVE;
        }
      }
    } catch (Throwable t) {
      // Any Throwable, including Errors, is turned into a status instead of propagating. The match
      // is case-sensitive on the throwable's text, so a change to those messages changes the
      // result.
      String error = t.toString();
      if (error.indexOf("Unauthorized console") != -1) {
        status = PENDING_AUTH;
      } else if (error.indexOf("incompatible") != -1) {
        status = EngineStatus.INCOMPATIBLE;
      } else {
        status = UNKNOWN;
      }
    }
    return status;
  }

  /**
   * Gets the status from an engine instance, if available.
   *
   * @param engineID the engine identifier.
   * @param engineInfoService the engine info service used to look up the engine status.
   * @return the engine status, or UNKNOWN if it can't be determined.
   */
  public static EngineStatus getStatus(EngineID engineID, IEngineInfoService engineInfoService) {
    // Uses the same code mapping and error handling as the deprecated overload, but the status
    // comes from the info service.
    EngineStatus status = UNKNOWN;

    try {
      // A local scan engine is reported as active without querying it.
      if (engineInfoService.isLocalScanEngine(engineID)) {
        status = ACTIVE;
      } else {
        final byte nextStatus = engineInfoService.getScanEngineStatus(engineID);
        switch (nextStatus) {
          case 65:
            status = EngineStatus.ACTIVE;
            break;
          case 68:
            status = NOT_RESPONDING;
            break;
          case 73:
            status = EngineStatus.INCOMPATIBLE;
            break;
          case 80:
            status = EngineStatus.PENDING_AUTH;
            break;
          default:
            status = UNKNOWN;
        }
      }
    } catch (Throwable t) {
      // For example, an exception whose text contains "Unauthorized console" yields PENDING_AUTH
      // rather than UNKNOWN.
      String error = t.toString();
      if (error.contains("Unauthorized console")) {
        status = PENDING_AUTH;
      } else if (error.contains("incompatible")) {
        status = EngineStatus.INCOMPATIBLE;
      } else {
        status = UNKNOWN;
      }
    }
    return status;
  }


  /**
   * Gets the status code corresponding to this engine status.
   * 
   * @return The corresponding status.
   */
  public byte toStatus() {
    // This is the inverse of getEngineStatus for every constant: ACTIVE gives 65, and 65 gives
    // ACTIVE. Changing one switch without the other breaks the round trip.
    switch (this) {
      case ACTIVE: {
        return 65;
      }
      case PENDING_AUTH: {
        return 80;
      }
      case INCOMPATIBLE: {
        return 73;
      }
      case NOT_RESPONDING: {
        return 68;
      }
      case UNKNOWN: {
        return 85;
      }
    }
    return 85;
  }

  /**
   * Gets the engine status that corresponds to the supplied status code.
   * 
   * @param status The status to get the corresponding engine status for.
   * @return The corresponding engine status.
   */
  public static EngineStatus getEngineStatus(byte status) {
    // Unrecognised codes map to UNKNOWN, so a byte outside these five does not survive a round
    // trip through toStatus.
    switch (status) {
      case 65:
        return EngineStatus.ACTIVE;
      case 80:
        return EngineStatus.PENDING_AUTH;
      case 73:
        return EngineStatus.INCOMPATIBLE;
      case 68:
        return EngineStatus.NOT_RESPONDING;
      case 85:
        return EngineStatus.UNKNOWN;
    }
    return EngineStatus.UNKNOWN;
  }

  /**
   * Gets the human-readable name for the status.
   */
  @Override
  public String toString() {
    switch (this) {
      case ACTIVE:
        return "active";
      case PENDING_AUTH:
        return "pending-authorization";
      case INCOMPATIBLE:
        return "incompatible";
      case NOT_RESPONDING:
        return "not-responding";
      case UNKNOWN:
        return "unknown";
    }
    return "unknown";
  }
}
