/*
 * Holds one scan engine's identity, connection settings, status, update metadata and the map of
 * sites assigned to it, and derives a hosted flag and a scope from its name and address. Every
 * change to the name or address recomputes the hosted flag first and then the scope, because the
 * scope step reads that flag; a hosted or local engine is moved to the global scope on its ID
 * object. Status is a one-byte code turned into a machine code or a display string by static
 * lookups. Ordering, equality and hashing rest on a field-by-field comparison led by the numeric
 * ID.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.util.StringUtils;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a scan engine (NSE) for Nexpose.  Scan engines are independent NSE instances that
 * can perform scans for Nexpose.
 */
public class ScanEngine implements Cloneable, Comparable<Object> {

  public static final String HOSTED_ENGINE_NAME = "Rapid7 Hosted Scan Engine";
  public static final String HOSTED_ENGINE_ADDR = "nse.hosted-engine.example";
  public static final String LOCAL_ENGINE_NAME = "Local scan engine";

  public static final int DEFAULT_PORT = 40814;

  public static final byte STATUS_ACTIVE = (byte) 'A';
  public static final byte STATUS_DOWN = (byte) 'D';
  public static final byte STATUS_INCOMPAT_VER = (byte) 'I';
  public static final byte STATUS_PENDING_AUTH = (byte) 'P';
  public static final byte STATUS_UNKNOWN = (byte) 'U';

  /**
   * Orders by name ignoring case; engines built with the no-argument constructor have an empty
   * name and so sort before any named engine.
   */
  public static final Comparator<ScanEngine> NAME_COMPARATOR = new Comparator<ScanEngine>() {
    @Override
    public int compare(ScanEngine o1, ScanEngine o2) {
      return o1.m_name.compareToIgnoreCase(o2.m_name);
    }
  };

  private EngineID m_id;
  private String m_name;
  private boolean m_isHosted;
  private String m_address;
  private int m_port;
  private byte m_status;
  private X509Certificate m_cert;
  /**
   * Site ID to site name; the reference is final, so setSites replaces the contents in place and
   * views returned by getSites see later changes.
   */
  private final Map<Integer, String> m_sites;
  private long m_lastTime;
  private String m_os;
  private long m_lastUpdateID;
  private long m_lastUpdateDate;
  private String m_engineVersion;
  private long m_engineDate;
  private String m_engineContentUpdateData;
  private String m_engineDynamicContentUpdateData;
  private String m_engineProductUpdateData;
  private String m_engineDisplayVersion;
  private boolean m_virtual;
  private ScanEngineType m_type = ScanEngineType.STANDARD;

  /**
   * The private constructor runs first so the ID, site map and status exist before setName and
   * setAddress trim and validate; either throws IllegalArgumentException for a null or blank
   * value.
   */
  public ScanEngine(int id, String name, String addr, int port) {
    this(id, port);
    setName(name);
    setAddress(addr);
  }

  public ScanEngine() {
    // After the private constructor, name and address are set to empty strings so getters never
    // return null; setName could not produce this state because isValidName rejects a blank name.
    this(-1, ScanEngine.DEFAULT_PORT);
    // Define sane defaults:
    m_address = m_name = m_os = m_engineVersion = "";
  }

  public EngineID getEngineID() {
    return m_id;
  }

  /**
   * Gets an unmodifiable map of site IDs and site names associated with a scan engine.
   *
   * @return Unmodifiable map containing site information.
   */
  public Map<Integer, String> getSites() {
    return Collections.unmodifiableMap(m_sites);
  }

  /**
   * Indicates whether the engine is virtual.
   *
   * @return True if engine has been virtualized, false otherwise.
   */
  public boolean isVirtual() {
    return m_virtual;
  }

  public boolean isLocalScanEngine() {
    return LOCAL_ENGINE_NAME.equals(m_name);
  }

  public int getID() {
    // The ID object is cast to Integer, which holds for IDs built from an int as setID(int) and
    // every constructor here do.
    return (Integer) m_id.getID();
  }

  public void setID(int id) {
    // Builds a fresh ID in SILO scope and does not rerun the scope step, so a GLOBAL scope set
    // earlier for a hosted or local engine is replaced by SILO.
    this.m_id = new EngineID(MultiTenancyScope.SILO, id);
  }

  public void setID(EngineID id) {
    this.m_id = id;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    if (!isValidName(name)) {
      throw new IllegalArgumentException("name must be specified");
    }
    // The trimmed name is stored before setHosted and setScope run, since both read m_name.
    m_name = name.trim();
    setHosted();
    setScope();
  }

  public static boolean isValidName(String name) {
    return name != null && !name.trim().isEmpty();
  }

  public X509Certificate getCertificate() {
    return m_cert;
  }

  public void setCertificate(X509Certificate cert) {
    m_cert = cert;
  }

  public boolean isHosted() {
    return m_isHosted;
  }

  /**
   * Returns true as soon as the given engine lists a site ID this engine lacks; sites held here
   * but absent there do not count. Example: this engine has {1, 2}; given {2, 3} returns true
   * because of 3, given {1} returns false.
   */
  public boolean isSiteRemoved(ScanEngine updatedEngine) {
    for (Iterator<Integer> itr = updatedEngine.sites(); itr.hasNext(); ) {
      if (!hasSite(itr.next())) {
        return true;
      }
    }
    return false;
  }

  public String getAddress() {
    return m_address;
  }

  public void setAddress(String address) {
    if (!isValidAddress(address)) {
      throw new IllegalArgumentException("address must be specified");
    }
    m_address = address.trim();
    setHosted();
    setScope();
  }

  public static boolean isValidAddress(String address) {
    return address != null && !address.trim().isEmpty();
  }

  public int getPort() {
    return m_port;
  }

  public void setPort(int port) {
    if (!isValidPort(port)) {
      throw new IllegalArgumentException("port must be between 0 and 65535");
    }
    m_port = port;
  }

  public static boolean isValidPort(int port) {
    // Both ends are inclusive, so 0 and 65535 pass and -1 or 65536 fail.
    return port >= 0 && port <= 65535;
  }

  public byte getStatus() {
    return m_status;
  }

  public void setStatus(byte status) {
    m_status = status;
  }

  public String getStatusCode() {
    return getStatusCode(m_status);
  }

  public MultiTenancyScope getScope() {
    return m_id.getScope();
  }

  public void setScope(MultiTenancyScope scope) {
    // Mutates the existing ID object in place rather than replacing it.
    m_id.setScope(scope);
  }

  public static String getStatusCode(byte status) {
    // Any byte other than the four known codes, STATUS_UNKNOWN included, falls through to
    // "unknown"; getStatusString below follows the same mapping with display text.
    switch (status) {
      case STATUS_ACTIVE:
        return "active";
      case STATUS_DOWN:
        return "not-responding";
      case STATUS_INCOMPAT_VER:
        return "incompatible";
      case STATUS_PENDING_AUTH:
        return "pending-auth";
      default:
        return "unknown";
    }
  }

  public String getStatusString() {
    return getStatusString(m_status);
  }

  public static String getStatusString(byte status) {
    switch (status) {
      case STATUS_ACTIVE:
        return "Active";
      case STATUS_DOWN:
        return "Not responding";
      case STATUS_INCOMPAT_VER:
        return "Incompatible version";
      case STATUS_PENDING_AUTH:
        return "Pending authorization";
      default:
        return "Unknown";
    }
  }

  public void addSite(int siteID) {
    // Uses a fixed placeholder name when none is given.
    addSite(siteID, "NoName");
  }

  /**
   * The first name stored for an ID wins; a later call with the same ID and another name leaves
   * the map unchanged.
   */
  public void addSite(int siteID, String siteName) {
    Integer siteInt = siteID;
    if (!m_sites.containsKey(siteInt)) {
      m_sites.put(siteInt, siteName);
    }
  }

  public Iterator<Integer> sites() {
    return m_sites.keySet().iterator();
  }

  public int getNumSites() {
    return m_sites.size();
  }

  public void setLastRefreshTime(long lastRefreshTime) {
    m_lastTime = lastRefreshTime;
  }

  public long getLastRefreshTime() {
    return m_lastTime;
  }

  public void setOS(String os) {
    // Null is stored as an empty string, so isNewScanVersionUpdate can compare with equals without
    // a null check on this side.
    m_os = (os == null ? "" : os);
  }

  public String getOS() {
    return m_os;
  }

  public void setLastUpdateID(long lastUpdateID) {
    m_lastUpdateID = lastUpdateID;
  }

  public long getLastUpdateID() {
    return m_lastUpdateID;
  }

  public void setLastUpdateDate(long lastUpdateDate) {
    m_lastUpdateDate = lastUpdateDate;
  }

  public long getLastUpdateDate() {
    return m_lastUpdateDate;
  }

  public void setEngineVersion(String engineVersion) {
    m_engineVersion = (engineVersion == null ? "" : engineVersion);
  }

  public String getEngineVersion() {
    return m_engineVersion;
  }

  public void setEngineDate(long engineDate) {
    m_engineDate = engineDate;
  }

  public long getEngineDate() {
    return m_engineDate;
  }

  public void setEngineContentUpdateData(String engineContentUpdateData) {
    m_engineContentUpdateData = engineContentUpdateData;
  }

  public void setEngineDynamicContentUpdateData(String engineDynamicContentUpdateData) {
    m_engineDynamicContentUpdateData = engineDynamicContentUpdateData;
  }

  public String getEngineContentUpdateData() {
    return m_engineContentUpdateData;
  }

  public String getEngineDynamicContentUpdateData() {
    return m_engineDynamicContentUpdateData;
  }

  public void setEngineProductUpdateData(String engineProductUpdateData) {
    m_engineProductUpdateData = engineProductUpdateData;
  }

  public String getEngineProductUpdateData() {
    return m_engineProductUpdateData;
  }

  public void setEngineDisplayVersion(String engineDisplayVersion) {
    m_engineDisplayVersion = engineDisplayVersion;
  }

  public String getEngineDisplayVersion() {
    return m_engineDisplayVersion;
  }

  public void setVirtual(boolean localScanEngine) {
    m_virtual = localScanEngine;
  }

  public void setEngineType(ScanEngineType engineType) {
    this.m_type = Objects.requireNonNull(engineType, "The engine type cannot be null");
  }

  public ScanEngineType getEngineType() {
    return this.m_type;
  }

  public boolean hasSite(int siteID) {
    return m_sites.containsKey(siteID);
  }

  /**
   * Only two cases block deletion: the hosted engine name with the matching vendor string, or the
   * local engine name. The hosted name with any other vendor, including null, is deletable.
   */
  public static boolean isEngineDeletable(String engineName, String vendor) {
    return !((HOSTED_ENGINE_NAME.equals(engineName) && "Rapid7".equals(vendor))) &&
        !LOCAL_ENGINE_NAME.equals(engineName);
  }

  /**
   * True when any of the four values differs from what is stored. Example: stored update ID 10,
   * given 11 with the same OS, date and version, returns true; all four equal returns false.
   */
  public boolean isNewScanVersionUpdate(String os, long updateID, long updateDate, String version) {
    if (os == null) {
      throw new IllegalArgumentException("OS cannot be null");
    }
    if (version == null) {
      throw new IllegalArgumentException("NSE version cannot be null");
    }
    return !os.equals(m_os) || updateID != m_lastUpdateID ||
        updateDate != m_lastUpdateDate || !version.equals(m_engineVersion);
  }

  /**
   * Assigns the complete collection of sites managed by the scan engine.  This operation will first
   * clear the collection before adding the sites.
   *
   * @param engineSites Site collection for the scan engine.
   */
  public void setSites(Map<Integer, String> engineSites) {
    m_sites.clear();
    m_sites.putAll(engineSites);
  }

  /**
   * Indicates whether the provided engine is the same as this engine. Allows differentiating
   * engines that may have the same ID but are otherwise different.
   */
  public boolean isSameEngine(ScanEngine engine) {
    Objects.requireNonNull(engine, "The engine must not be null");
    // Compares only name, address, certificate, port and engine type; ID, status and sites are
    // ignored, so two engines with different IDs can still match. The int ports are boxed for
    // Objects.equals.
    return Objects.equals(engine.getName(), getName())
        && Objects.equals(engine.getAddress(), getAddress())
        && Objects.equals(engine.getCertificate(), getCertificate())
        && Objects.equals(engine.getPort(), getPort())
        && Objects.equals(engine.getEngineType(), getEngineType());
  }

  public boolean isFieldsEditable() {
    // Same hosted test as setHosted, read through the getters, plus the local-name check; either
    // one makes the fields read-only.
    boolean isHostedEngine = HOSTED_ENGINE_NAME.equals(getName())
        || HOSTED_ENGINE_ADDR.equals(getAddress());
    return !isHostedEngine && !LOCAL_ENGINE_NAME.equals(getName());
  }

  ///////////////////////////////////////////////////////////////////////////
  // Unique methods:

  private ScanEngine(int id, int port) {
    // Starts in SILO scope with STATUS_UNKNOWN and no sites. Name and address are still null here,
    // so setHosted yields false and setScope leaves the scope as SILO.
    m_id = new EngineID(MultiTenancyScope.SILO, id);
    m_port = port;
    m_status = STATUS_UNKNOWN;
    m_sites = new HashMap<>();
    m_os = m_engineVersion = "";
    setHosted();
    setScope();
  }

  public boolean isNewScanEngine() {
    return m_id.isNewScanEngine();
  }

  private void setScope() {
    // Global Scan Engines
    if (isLocalScanEngine() || isHosted()) {
      // Only ever moves the scope to GLOBAL; renaming an engine away from the local or hosted
      // values keeps whatever scope it already had.
      m_id.setScope(MultiTenancyScope.GLOBAL);
    }
  }

  protected void setHosted() {
    m_isHosted = HOSTED_ENGINE_NAME.equals(m_name) || HOSTED_ENGINE_ADDR.equals(m_address);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Object definitions:

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof ScanEngine)) {
      // A non-engine object is ordered by comparing class names, so the result is never zero
      // against another type.
      return getClass().getName().compareTo(o.getClass().getName());
    }

    ScanEngine ose = (ScanEngine) o;
    // The ID difference decides first. Example: IDs 5 and 3 give 2, and no later field is
    // consulted.
    int iVal = ((Integer) m_id.getID()).intValue() - ((Integer) ose.m_id.getID()).intValue();
    if (iVal != 0) {
      return iVal;
    }

    if ((iVal = StringUtils.compare(m_name, ose.m_name)) != 0) {
      return iVal;
    }

    if (m_isHosted != ose.m_isHosted) {
      // A hosted engine sorts before a non-hosted one with the same ID and name.
      return m_isHosted ? -1 : 1;
    }

    if ((iVal = StringUtils.compare(m_address, ose.m_address)) != 0) {
      return iVal;
    }

    if ((iVal = m_port - ose.m_port) != 0) {
      return iVal;
    }

    if ((iVal = m_status - ose.m_status) != 0) {
      return iVal;
    }

    // Site count is checked before scope and before the site IDs themselves.
    if ((iVal = m_sites.size() - ose.m_sites.size()) != 0) {
      return iVal;
    }

    // Make sure the scopes are the same as well
    if ((iVal = m_id.getScope().compareTo(ose.getScope())) != 0) {
      return iVal;
    }

    // With equal counts the key sets are walked pairwise in the map's iteration order and the
    // first differing pair of IDs decides.
    Iterator<Integer> itr1 = m_sites.keySet().iterator();
    Iterator<Integer> itr2 = ose.m_sites.keySet().iterator();
    while (itr1.hasNext() && itr2.hasNext()) {
      Integer siteid1 = itr1.next();
      Integer siteid2 = itr2.next();
      if ((iVal = siteid1.compareTo(siteid2)) != 0) {
        return iVal;
      }
    }
    if (itr1.hasNext()) {
      return -1;
    }
    if (itr2.hasNext()) {
      return 1;
    }

    return 0;
  }

  @Override
  public boolean equals(Object o) {
    // Equality means every field compareTo checks matches: ID, name, hosted flag, address, port,
    // status, sites and scope. Certificate, OS, versions, update data and engine type play no
    // part.
    return compareTo(o) == 0;
  }

  @Override
  public int hashCode() {
    // Mixes only the ID and name, both of which compareTo checks before anything else, so engines
    // equal under equals get the same hash.
    int hc = (Integer) m_id.getID();
    if (m_name != null) {
      hc ^= m_name.hashCode();
    }
    return hc;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Starts from the no-argument constructor and copies identity, connection, status, certificate
    // and sites. OS and engine version stay as that constructor's empty strings, and the update
    // fields, virtual flag and type keep their defaults.
    ScanEngine engine = new ScanEngine();
    // A new ID object carrying the same scope and number, so later scope changes on the copy do
    // not reach the original.
    engine.m_id = new EngineID(m_id.getScope(), ((Integer) m_id.getID()).intValue());
    engine.m_name = m_name;
    engine.m_isHosted = m_isHosted;
    engine.m_address = m_address;
    engine.m_port = m_port;
    engine.m_status = m_status;
    engine.m_cert = m_cert; // the certificate is shared, not copied
    if (m_sites.size() > 0) {
      engine.m_sites.putAll(m_sites);
    }
    return engine;
  }
}
