package com.belbeno.scan.config;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.PortRange;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.search.ISearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The settings of a scan: what it discovers, which ports and checks it runs, how fast it goes,
 * which policies it checks and what the scan plug-ins are told. The subclass decides how policies
 * and controls scanning are kept.
 */
public abstract class BaseScanTemplate implements Cloneable
{
   /** The language of the descriptor that {@link #getDescriptor()} returns, if the template has one. */
   public static final String DEFAULT_LANGUAGE = "en";

   /** The ID that a template has until it is saved. */
   public static final String NEW_TEMPLATE_ID = "-1";

   private String m_id;
   private String m_name;
   private Map<String, ScanTemplateDescriptor> m_descriptors = new LinkedHashMap<>();
   private String m_licenseOption;
   private int m_configVersion = 4;
   private boolean m_vulnScanDisabled;
   private boolean m_webSpiderDisabled;
   private boolean m_storeInvulnerable = true;
   private int m_scanThreads = 10;
   private int m_hostThreads = 10;
   private boolean m_watchdogEnabled;
   private int m_batchSize = -1;
   private AssetConfigurationLoggingLevel m_acesLoggingLevel = AssetConfigurationLoggingLevel.DEFAULT;
   private boolean m_debugLogging;
   private int[] m_tcpAckPorts;
   private int[] m_udpPingPorts;
   private boolean m_ignoreTcpReset;
   private boolean m_arpPing;
   private boolean m_protoFpEnabled = true;
   private Set<String> m_protoHelpers = new LinkedHashSet<>();
   private Integer m_blockSizeTCP;
   private Integer m_blockDelayTCP;
   private Integer m_sendDelayTCP;
   private Integer m_sendDelayUDP;
   private Integer m_sendDelay;
   private boolean m_arfResultsPersistence;
   private boolean m_recursiveFileSystemSearch;
   private long m_sessionFileQuota;
   private List<PortRange> m_tcpMorePorts = new ArrayList<>();
   private List<PortRange> m_excludedTcpPorts = new ArrayList<>();
   private List<PortRange> m_tcpScanOptimizerPorts = new ArrayList<>();
   private List<PortRange> m_udpMorePorts = new ArrayList<>();
   private List<PortRange> m_excludedUdpPorts = new ArrayList<>();
   private Set<String> m_enabledVulnCategories = new LinkedHashSet<>();
   private Set<String> m_disabledVulnCategories = new LinkedHashSet<>();
   private Set<String> m_enabledVulnCheckTypes = new LinkedHashSet<>();
   private Set<String> m_disabledVulnCheckTypes = new LinkedHashSet<>();
   private Set<VulnerabilityNaturalID> m_enabledVulns = new LinkedHashSet<>();
   private Set<VulnerabilityNaturalID> m_disabledVulns = new LinkedHashSet<>();
   private Set<VulnerabilityCheckID> m_enabledVulnChecks = new LinkedHashSet<>();
   private Set<VulnerabilityCheckID> m_disabledVulnChecks = new LinkedHashSet<>();
   private List<ISearch> m_fileSearches = new ArrayList<>();
   private List<ISearch> m_disabledFileSearches = new ArrayList<>();
   private Map<String, Map<String, String>> m_pluginProperties = new LinkedHashMap<>();
   private int m_maxRetries = 3;
   private int m_minTimeout = 500;
   private int m_maxTimeout = 3000;
   private int m_initTimeout = 1000;
   private int m_scanDelay = 0;
   private int m_maxScanDelay = 0;
   private int m_minRate = 450;
   private int m_maxRate = 15000;
   private int m_minParallelism = 0;
   private int m_maxParallelism = 0;
   private int m_performTcpPortScan = 1;
   private int m_performUdpPortScan = 1;
   private int m_tcpPortScanMethod = 1;
   private boolean m_performDOS;
   private boolean m_performPotentialChecks = true;
   private boolean m_correlateChecks = true;
   private boolean m_disableAllVulns;
   private boolean m_performNetworkDiscovery;
   private boolean m_sendICMPEcho = true;
   private boolean m_defeatRate;
   private boolean m_discoveryOnly;

   /** The policies the scan checks. */
   protected Collection<PolicyID> m_enabledPolicies = new LinkedHashSet<>();

   protected BaseScanTemplate()
   {
   }

   protected BaseScanTemplate(String id, Map<String, ScanTemplateDescriptor> descriptors)
   {
      m_id = id;
      if (descriptors != null)
         m_descriptors.putAll(descriptors);
   }

   protected BaseScanTemplate(String id, ScanTemplateDescriptor descriptor)
   {
      m_id = id;
      addDescriptor(descriptor);
   }

   /**
    * Copies all the settings of the other template, but its ID.
    */
   protected BaseScanTemplate(BaseScanTemplate other)
   {
      copy(other, this);
   }

   /**
    * @return an ID made of the name: lower case, with each run of other characters than letters
    * and digits replaced by a dash.
    */
   public static String nameToID(String name)
   {
      String id = name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-");
      return id.replaceAll("^-+|-+$", "");
   }

   /**
    * @return whether the ID is made of lower case letters, digits, dashes, dots and underscores.
    */
   public static boolean isValidID(String id)
   {
      return id != null && id.matches("[a-z0-9][a-z0-9._-]*");
   }

   /**
    * @return whether the ID is that of a template that has not been saved yet.
    */
   public static boolean isNewTemplateID(String id)
   {
      return id == null || id.trim().isEmpty() || NEW_TEMPLATE_ID.equals(id);
   }

   public abstract void enablePolicy(PolicyID policyID);

   public abstract boolean hasEnabledPolicy(PolicyID policyID);

   public abstract Collection<PolicyID> getEnabledPolicies();

   public abstract boolean isPolicyScanDisabled();

   public abstract void setPolicyScanDisabled(boolean disabled);

   public abstract boolean isControlsScanningEnabled();

   public abstract void setControlsScanningEnabled(boolean enabled);

   public abstract boolean isGlobalControlsScanEnabled();

   public abstract void setGlobalControlsScanEnabled(boolean enabled);

   /**
    * @return whether the template checks policies of its users' own making.
    */
   public abstract boolean hasCustomContent();

   public String getID()
   {
      return m_id;
   }

   public void setID(String id)
   {
      m_id = id;
   }

   public String getName()
   {
      return m_name != null ? m_name : getDescriptor() == null ? null : getDescriptor().getTitle();
   }

   public void setName(String name)
   {
      m_name = name;
   }

   public Map<String, ScanTemplateDescriptor> getDescriptors()
   {
      return m_descriptors;
   }

   public void addDescriptor(ScanTemplateDescriptor descriptor)
   {
      m_descriptors.put(descriptor.getLanguageID(), descriptor);
   }

   /**
    * @return the descriptor in the default language, else the first, or null if there is none.
    */
   public ScanTemplateDescriptor getDescriptor()
   {
      ScanTemplateDescriptor descriptor = m_descriptors.get(DEFAULT_LANGUAGE);
      return descriptor != null || m_descriptors.isEmpty() ? descriptor : m_descriptors.values().iterator().next();
   }

   /**
    * @return the licensed option the template needs, or null.
    */
   public String licenseOption()
   {
      return m_licenseOption;
   }

   public void licenseOption(String option)
   {
      m_licenseOption = option;
   }

   public int getConfigVersion()
   {
      return m_configVersion;
   }

   public void setConfigVersion(int configVersion)
   {
      m_configVersion = configVersion;
   }

   public boolean isVulnScanDisabled()
   {
      return m_vulnScanDisabled;
   }

   public void setVulnScanDisabled(boolean disabled)
   {
      m_vulnScanDisabled = disabled;
   }

   public boolean isWebSpiderDisabled()
   {
      return m_webSpiderDisabled;
   }

   public void setWebSpiderDisabled(boolean disabled)
   {
      m_webSpiderDisabled = disabled;
   }

   public boolean isInvulnerableStorageEnabled()
   {
      return m_storeInvulnerable;
   }

   public void setStoreInvulnerable(boolean store)
   {
      m_storeInvulnerable = store;
   }

   public int getScanThreads()
   {
      return m_scanThreads;
   }

   public void setScanThreads(int threads)
   {
      m_scanThreads = threads;
   }

   public int getHostThreads()
   {
      return m_hostThreads;
   }

   public void setHostThreads(int threads)
   {
      m_hostThreads = threads;
   }

   public boolean isWatchdogEnabled()
   {
      return m_watchdogEnabled;
   }

   public void setIsWatchdogEnabled(boolean enabled)
   {
      m_watchdogEnabled = enabled;
   }

   /**
    * @return the number of assets scanned in a batch, or -1 for no batches.
    */
   public int batchSize()
   {
      return m_batchSize;
   }

   public void batchSize(int size)
   {
      m_batchSize = size;
   }

   public AssetConfigurationLoggingLevel getAcesLoggingLevel()
   {
      return m_acesLoggingLevel;
   }

   public void setAcesLoggingLevel(AssetConfigurationLoggingLevel level)
   {
      m_acesLoggingLevel = level;
   }

   public boolean getDebugLogging()
   {
      return m_debugLogging;
   }

   public void setDebugLogging(boolean enabled)
   {
      m_debugLogging = enabled;
   }

   /**
    * @return the ports that TCP ACK pings go to, or null if none are sent.
    */
   public int[] sendTCPAck()
   {
      return m_tcpAckPorts;
   }

   public void sendTCPAck(int[] ports)
   {
      m_tcpAckPorts = ports;
   }

   /**
    * @return the ports that UDP pings go to, or null if none are sent.
    */
   public int[] sendUDPPing()
   {
      return m_udpPingPorts;
   }

   public void sendUDPPing(int[] ports)
   {
      m_udpPingPorts = ports;
   }

   public boolean isIgnoreTcpResetEnabled()
   {
      return m_ignoreTcpReset;
   }

   public void setIgnoreTcpReset(boolean enabled)
   {
      m_ignoreTcpReset = enabled;
   }

   public boolean isArpPingEnabled()
   {
      return m_arpPing;
   }

   public void setArpPing(boolean enabled)
   {
      m_arpPing = enabled;
   }

   public boolean isProtoFpEnabled()
   {
      return m_protoFpEnabled;
   }

   public void setProtoFpEnabled(boolean enabled)
   {
      m_protoFpEnabled = enabled;
   }

   public String[] getEnabledProtoHelpers()
   {
      return m_protoHelpers.toArray(new String[0]);
   }

   public void enableProtocolHelper(String helper)
   {
      m_protoHelpers.add(helper);
   }

   public Iterator<PortRange> tcpMorePortsToScan()
   {
      return m_tcpMorePorts.iterator();
   }

   public void addTcpMorePortsToScan(PortRange range)
   {
      m_tcpMorePorts.add(range);
   }

   public void clearTcpMorePortsToScan()
   {
      m_tcpMorePorts.clear();
   }

   public Iterator<PortRange> excludedTcpPortsToScan()
   {
      return m_excludedTcpPorts.iterator();
   }

   public void addExcludedTcpPortsToScan(PortRange range)
   {
      m_excludedTcpPorts.add(range);
   }

   public void addTcpScanOptimizerPorts(PortRange range)
   {
      m_tcpScanOptimizerPorts.add(range);
   }

   public void clearTcpScanOptimizerPorts()
   {
      m_tcpScanOptimizerPorts.clear();
   }

   public Iterator<PortRange> udpMorePortsToScan()
   {
      return m_udpMorePorts.iterator();
   }

   public void addUdpMorePortsToScan(PortRange range)
   {
      m_udpMorePorts.add(range);
   }

   public void clearUdpMorePortsToScan()
   {
      m_udpMorePorts.clear();
   }

   public Iterator<PortRange> excludedUdpPortsToScan()
   {
      return m_excludedUdpPorts.iterator();
   }

   public void addExcludedUdpPortsToScan(PortRange range)
   {
      m_excludedUdpPorts.add(range);
   }

   public int maxRetries()
   {
      return m_maxRetries;
   }

   public void maxRetries(int value)
   {
      m_maxRetries = value;
   }

   public int minTimeout()
   {
      return m_minTimeout;
   }

   public void minTimeout(int value)
   {
      m_minTimeout = value;
   }

   public int maxTimeout()
   {
      return m_maxTimeout;
   }

   public void maxTimeout(int value)
   {
      m_maxTimeout = value;
   }

   public int initTimeout()
   {
      return m_initTimeout;
   }

   public void initTimeout(int value)
   {
      m_initTimeout = value;
   }

   public int scanDelay()
   {
      return m_scanDelay;
   }

   public void scanDelay(int value)
   {
      m_scanDelay = value;
   }

   public int maxScanDelay()
   {
      return m_maxScanDelay;
   }

   public void maxScanDelay(int value)
   {
      m_maxScanDelay = value;
   }

   public int minRate()
   {
      return m_minRate;
   }

   public void minRate(int value)
   {
      m_minRate = value;
   }

   public int maxRate()
   {
      return m_maxRate;
   }

   public void maxRate(int value)
   {
      m_maxRate = value;
   }

   public int minParallelism()
   {
      return m_minParallelism;
   }

   public void minParallelism(int value)
   {
      m_minParallelism = value;
   }

   public int maxParallelism()
   {
      return m_maxParallelism;
   }

   public void maxParallelism(int value)
   {
      m_maxParallelism = value;
   }

   public int performTcpPortScan()
   {
      return m_performTcpPortScan;
   }

   public void performTcpPortScan(int value)
   {
      m_performTcpPortScan = value;
   }

   public int performUdpPortScan()
   {
      return m_performUdpPortScan;
   }

   public void performUdpPortScan(int value)
   {
      m_performUdpPortScan = value;
   }

   public int tcpPortScanMethod()
   {
      return m_tcpPortScanMethod;
   }

   public void tcpPortScanMethod(int value)
   {
      m_tcpPortScanMethod = value;
   }

   public boolean performDOS()
   {
      return m_performDOS;
   }

   public void performDOS(boolean value)
   {
      m_performDOS = value;
   }

   public boolean performPotentialChecks()
   {
      return m_performPotentialChecks;
   }

   public void performPotentialChecks(boolean value)
   {
      m_performPotentialChecks = value;
   }

   public boolean correlateChecks()
   {
      return m_correlateChecks;
   }

   public void correlateChecks(boolean value)
   {
      m_correlateChecks = value;
   }

   public boolean disableAllVulns()
   {
      return m_disableAllVulns;
   }

   public void disableAllVulns(boolean value)
   {
      m_disableAllVulns = value;
   }

   public boolean performNetworkDiscovery()
   {
      return m_performNetworkDiscovery;
   }

   public void performNetworkDiscovery(boolean value)
   {
      m_performNetworkDiscovery = value;
   }

   public boolean sendICMPEcho()
   {
      return m_sendICMPEcho;
   }

   public void sendICMPEcho(boolean value)
   {
      m_sendICMPEcho = value;
   }

   public boolean defeatRate()
   {
      return m_defeatRate;
   }

   public void defeatRate(boolean value)
   {
      m_defeatRate = value;
   }

   public boolean discoveryOnly()
   {
      return m_discoveryOnly;
   }

   public void discoveryOnly(boolean value)
   {
      m_discoveryOnly = value;
   }

   public void setBlockSizeTCP(Integer blockSize)
   {
      m_blockSizeTCP = blockSize;
   }

   public void setBlockDelayTCP(Integer blockDelay)
   {
      m_blockDelayTCP = blockDelay;
   }

   public void setSendDelayTCP(Integer sendDelay)
   {
      m_sendDelayTCP = sendDelay;
   }

   public void setSendDelayUDP(Integer sendDelay)
   {
      m_sendDelayUDP = sendDelay;
   }

   public void setSendDelay(Integer sendDelay)
   {
      m_sendDelay = sendDelay;
   }

   /**
    * Turns the performance settings of version 3 templates (block sizes and delays) into those of
    * version 4: the TCP block size bounds the parallelism, the block delay is the scan delay, and
    * the largest send delay is the maximum scan delay.
    */
   public void convertV3TemplatePerformance()
   {
      if (m_blockSizeTCP != null && m_blockSizeTCP > 0)
      {
         m_maxParallelism = m_blockSizeTCP;
         m_minParallelism = Math.min(m_minParallelism, m_maxParallelism);
      }
      if (m_blockDelayTCP != null && m_blockDelayTCP >= 0)
         m_scanDelay = m_blockDelayTCP;
      int sendDelay = -1;
      for (Integer delay : new Integer[] { m_sendDelayTCP, m_sendDelayUDP, m_sendDelay })
         if (delay != null)
            sendDelay = Math.max(sendDelay, delay);
      if (sendDelay >= 0)
         m_maxScanDelay = Math.max(sendDelay, m_scanDelay);
   }

   /**
    * Enables or disables the vulnerabilityCategory explicitly.
    */
   public void enableVulnerabilityCategory(String value, boolean enabled)
   {
      (enabled ? m_enabledVulnCategories : m_disabledVulnCategories).add(value);
      (enabled ? m_disabledVulnCategories : m_enabledVulnCategories).remove(value);
   }

   public Iterator<String> getEnabledVulnerabilityCategories()
   {
      return m_enabledVulnCategories.iterator();
   }

   public Iterator<String> getDisabledVulnerabilityCategories()
   {
      return m_disabledVulnCategories.iterator();
   }

   /**
    * Enables or disables the vulnerabilityCheckType explicitly.
    */
   public void enableVulnerabilityCheckType(String value, boolean enabled)
   {
      (enabled ? m_enabledVulnCheckTypes : m_disabledVulnCheckTypes).add(value);
      (enabled ? m_disabledVulnCheckTypes : m_enabledVulnCheckTypes).remove(value);
   }

   public Iterator<String> getEnabledVulnerabilityCheckTypes()
   {
      return m_enabledVulnCheckTypes.iterator();
   }

   public Iterator<String> getDisabledVulnerabilityCheckTypes()
   {
      return m_disabledVulnCheckTypes.iterator();
   }

   /**
    * Enables or disables the vulnerability explicitly.
    */
   public void enableVulnerability(VulnerabilityNaturalID value, boolean enabled)
   {
      (enabled ? m_enabledVulns : m_disabledVulns).add(value);
      (enabled ? m_disabledVulns : m_enabledVulns).remove(value);
   }

   public Iterator<VulnerabilityNaturalID> getEnabledVulnerabilities()
   {
      return m_enabledVulns.iterator();
   }

   public Iterator<VulnerabilityNaturalID> getDisabledVulnerabilities()
   {
      return m_disabledVulns.iterator();
   }

   /**
    * Enables or disables the vulnerabilityCheck explicitly.
    */
   public void enableVulnerabilityCheck(VulnerabilityCheckID value, boolean enabled)
   {
      (enabled ? m_enabledVulnChecks : m_disabledVulnChecks).add(value);
      (enabled ? m_disabledVulnChecks : m_enabledVulnChecks).remove(value);
   }

   public Iterator<VulnerabilityCheckID> getEnabledVulnerabilityChecks()
   {
      return m_enabledVulnChecks.iterator();
   }

   public Iterator<VulnerabilityCheckID> getDisabledVulnerabilityChecks()
   {
      return m_disabledVulnChecks.iterator();
   }

   public boolean hasEnabledVulnerabilityChecks()
   {
      return !m_enabledVulnChecks.isEmpty();
   }

   public boolean hasDisabledVulnerabilityChecks()
   {
      return !m_disabledVulnChecks.isEmpty();
   }

   /**
    * Forgets the vulnerability checks enabled or disabled one by one.
    */
   public void clearVulnerabilityChecks()
   {
      m_enabledVulnChecks.clear();
      m_disabledVulnChecks.clear();
   }

   public boolean isARFPersistenceEnabled()
   {
      return m_arfResultsPersistence;
   }

   public void setARFResultsPersistence(boolean enabled)
   {
      m_arfResultsPersistence = enabled;
   }

   public boolean isRecursiveFileSystemSearchEnabled()
   {
      return m_recursiveFileSystemSearch;
   }

   public void setRecursiveFileSystemSearch(boolean enabled)
   {
      m_recursiveFileSystemSearch = enabled;
   }

   /**
    * @return the most bytes a scan session may store in files, or 0 for no limit.
    */
   public long getSessionFileQuota()
   {
      return m_sessionFileQuota;
   }

   public void setSessionFileQuota(long quota)
   {
      m_sessionFileQuota = quota;
   }

   public Iterator<ISearch> getFileSearchSettings()
   {
      return m_fileSearches.iterator();
   }

   public void addFileSearchSettings(ISearch search)
   {
      m_fileSearches.add(search);
   }

   public Iterator<ISearch> getDisabledFileSearchSettings()
   {
      return m_disabledFileSearches.iterator();
   }

   public void addDisabledFileSearchSettings(ISearch search)
   {
      m_disabledFileSearches.add(search);
   }

   /**
    * @return the names of the plug-ins that have properties.
    */
   public Iterator<String> pluginNames()
   {
      return m_pluginProperties.keySet().iterator();
   }

   /**
    * @return the properties of the plug-in; empty if it has none.
    */
   public Map<String, String> getPluginProperties(String plugin)
   {
      Map<String, String> properties = m_pluginProperties.get(plugin);
      return properties == null ? new LinkedHashMap<>() : properties;
   }

   public void setPluginProperty(String plugin, String property, String value)
   {
      m_pluginProperties.computeIfAbsent(plugin, name -> new LinkedHashMap<>()).put(property, value);
   }

   /**
    * @return whether a Windows service editor plug-in has services configured to start for the
    * scan.
    */
   public boolean isWindowsServiceEditorEnabled()
   {
      for (Map.Entry<String, Map<String, String>> plugin : m_pluginProperties.entrySet())
         if (plugin.getKey().endsWith("ServiceEditor") && !plugin.getValue().isEmpty())
            return true;
      return false;
   }

   /**
    * Templates are the same template when their IDs are equal, whatever their settings: a file's
    * template and its copy in the database pair up.
    */
   @Override
   public boolean equals(Object other)
   {
      return other instanceof BaseScanTemplate && Objects.equals(m_id, ((BaseScanTemplate) other).m_id);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(m_id);
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      BaseScanTemplate copy = (BaseScanTemplate) super.clone();
      copy(this, copy);
      copy.m_id = m_id;
      return copy;
   }

   /**
    * Copies the settings of the source into the target, with collections of their own.
    */
   private static void copy(BaseScanTemplate source, BaseScanTemplate target)
   {
      target.m_name = source.m_name;
      target.m_descriptors = new LinkedHashMap<>(source.m_descriptors);
      target.m_licenseOption = source.m_licenseOption;
      target.m_configVersion = source.m_configVersion;
      target.m_vulnScanDisabled = source.m_vulnScanDisabled;
      target.m_webSpiderDisabled = source.m_webSpiderDisabled;
      target.m_storeInvulnerable = source.m_storeInvulnerable;
      target.m_scanThreads = source.m_scanThreads;
      target.m_hostThreads = source.m_hostThreads;
      target.m_watchdogEnabled = source.m_watchdogEnabled;
      target.m_batchSize = source.m_batchSize;
      target.m_acesLoggingLevel = source.m_acesLoggingLevel;
      target.m_debugLogging = source.m_debugLogging;
      target.m_tcpAckPorts = source.m_tcpAckPorts == null ? null : source.m_tcpAckPorts.clone();
      target.m_udpPingPorts = source.m_udpPingPorts == null ? null : source.m_udpPingPorts.clone();
      target.m_ignoreTcpReset = source.m_ignoreTcpReset;
      target.m_arpPing = source.m_arpPing;
      target.m_protoFpEnabled = source.m_protoFpEnabled;
      target.m_protoHelpers = new LinkedHashSet<>(source.m_protoHelpers);
      target.m_blockSizeTCP = source.m_blockSizeTCP;
      target.m_blockDelayTCP = source.m_blockDelayTCP;
      target.m_sendDelayTCP = source.m_sendDelayTCP;
      target.m_sendDelayUDP = source.m_sendDelayUDP;
      target.m_sendDelay = source.m_sendDelay;
      target.m_arfResultsPersistence = source.m_arfResultsPersistence;
      target.m_recursiveFileSystemSearch = source.m_recursiveFileSystemSearch;
      target.m_sessionFileQuota = source.m_sessionFileQuota;
      target.m_tcpMorePorts = new ArrayList<>(source.m_tcpMorePorts);
      target.m_excludedTcpPorts = new ArrayList<>(source.m_excludedTcpPorts);
      target.m_tcpScanOptimizerPorts = new ArrayList<>(source.m_tcpScanOptimizerPorts);
      target.m_udpMorePorts = new ArrayList<>(source.m_udpMorePorts);
      target.m_excludedUdpPorts = new ArrayList<>(source.m_excludedUdpPorts);
      target.m_enabledVulnCategories = new LinkedHashSet<>(source.m_enabledVulnCategories);
      target.m_disabledVulnCategories = new LinkedHashSet<>(source.m_disabledVulnCategories);
      target.m_enabledVulnCheckTypes = new LinkedHashSet<>(source.m_enabledVulnCheckTypes);
      target.m_disabledVulnCheckTypes = new LinkedHashSet<>(source.m_disabledVulnCheckTypes);
      target.m_enabledVulns = new LinkedHashSet<>(source.m_enabledVulns);
      target.m_disabledVulns = new LinkedHashSet<>(source.m_disabledVulns);
      target.m_enabledVulnChecks = new LinkedHashSet<>(source.m_enabledVulnChecks);
      target.m_disabledVulnChecks = new LinkedHashSet<>(source.m_disabledVulnChecks);
      target.m_fileSearches = new ArrayList<>(source.m_fileSearches);
      target.m_disabledFileSearches = new ArrayList<>(source.m_disabledFileSearches);
      target.m_pluginProperties = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, String>> plugin : source.m_pluginProperties.entrySet())
         target.m_pluginProperties.put(plugin.getKey(), new LinkedHashMap<>(plugin.getValue()));
      target.m_enabledPolicies = new LinkedHashSet<>(source.m_enabledPolicies);
      target.m_maxRetries = source.m_maxRetries;
      target.m_minTimeout = source.m_minTimeout;
      target.m_maxTimeout = source.m_maxTimeout;
      target.m_initTimeout = source.m_initTimeout;
      target.m_scanDelay = source.m_scanDelay;
      target.m_maxScanDelay = source.m_maxScanDelay;
      target.m_minRate = source.m_minRate;
      target.m_maxRate = source.m_maxRate;
      target.m_minParallelism = source.m_minParallelism;
      target.m_maxParallelism = source.m_maxParallelism;
      target.m_performTcpPortScan = source.m_performTcpPortScan;
      target.m_performUdpPortScan = source.m_performUdpPortScan;
      target.m_tcpPortScanMethod = source.m_tcpPortScanMethod;
      target.m_performDOS = source.m_performDOS;
      target.m_performPotentialChecks = source.m_performPotentialChecks;
      target.m_correlateChecks = source.m_correlateChecks;
      target.m_disableAllVulns = source.m_disableAllVulns;
      target.m_performNetworkDiscovery = source.m_performNetworkDiscovery;
      target.m_sendICMPEcho = source.m_sendICMPEcho;
      target.m_defeatRate = source.m_defeatRate;
      target.m_discoveryOnly = source.m_discoveryOnly;
   }
}
