package com.belbeno.nexpose.nsc.tomcat;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.logging.LogMessageBuilder.log;

import com.belbeno.credential.cert.InvalidCertificateException;
import com.belbeno.credential.cert.JarFileVerifier;
import com.belbeno.editions.LicensedOption;
import com.belbeno.nexpose.nsc.NSC;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.util.ContextName;

/**
 * Extends <tt>HostConfig</tt> in order to interject when WARs are loaded.
 */
public final class LicensedWARLoader extends HostConfig
{
  /**
   * The manifest header to obtain the product name.
   */
  static final String MANIFEST_PRODUCT_NAME_HEADER = "R7Product-Name";

  /**
   * The manifest header to obtain the product identifier.
   */
  static final String MANIFEST_PRODUCT_ID_HEADER = "R7Product-Id";

  /**
   * The manifest header to obtain if a license requirement or not.
   */
  static final String MANIFEST_REQUIRES_LICENSE = "R7Requires-License";

  /**
   * Flag signaling if we should allow this class to deploy anything.
   */
  private boolean m_allowDeploying;

  /**
   * Instantiates a new <tt>LicensedWARLoader</tt> instance.
   */
  public LicensedWARLoader()
  {
    // Deploying stays off until setAllowDeploying(true), so until then deployWAR ignores every
    // war.
    m_allowDeploying = false;
  }

  /**
   * Overridden as a no-op so that no application reaches Tomcat without passing isValid.
   */
  @Override
  public void deployDirectory(final ContextName cn, final File dir)
  {
    // directories are never deployed, only war files
  }

  @Override
  public void deployWAR(final ContextName cn, final File war)
  {
    // While the flag is false the war is neither deployed nor recorded in invalidWars, so it is
    // not marked as rejected.
    if (m_allowDeploying) {
      try {
        if (isValid(war)) {
          final long started = System.currentTimeMillis();
          DEFAULT_LOGGER.info("Deploying web application {} from {}.", cn, war);
          super.deployWAR(cn, war);
          DEFAULT_LOGGER.info(log("Deployed web application {} from {}.").withDuration(started).toString(), cn, war);
        } else {
          // Recording the name in invalidWars keeps Tomcat from retrying this war on later scans.
          invalidWars.add(war.getName());
          DEFAULT_LOGGER.error("This war file is not valid and will not be deployed: {}", war);
        }
      } catch (final Exception e) {
        // A certificate failure, an IOException, a null war or an error inside super.deployWAR all
        // end here. The war is marked invalid the same way as a failed check.
        if (war != null) {
          invalidWars.add(war.getName());
          DEFAULT_LOGGER.error("Unable to deploy WAR: {}", war, e);
        } else {
          DEFAULT_LOGGER.error("Attempted to deploy null WAR file", e);
        }
      }
    }
  }

  /**
   * Sets whether this loader may deploy war files.
   *
   * @param value the new flag value
   */
  public void setAllowDeploying(final boolean value)
  {
    m_allowDeploying = value;
  }

  /**
   * Returns product information from the supplied war's manifest.
   *
   * @param warFile
   *          the war file to obtain product information from
   * @return the product information or null if it cannot be resolved
   */
  ProductData getProductData(final File warFile)
  {
    // the supplied war file must have a manifest with the product name and product id headers
    // it may have the license requirement header which by default is true
    try (final JarFile jar = new JarFile(warFile)) {
      final Manifest manifest = jar.getManifest();
      // Every missing piece returns null, and isValid treats null as a war that must not be
      // deployed.
      if (manifest == null) {
        DEFAULT_LOGGER.error("Could not find manifest for war: {}", warFile);
        return null;
      }
      final Attributes headers = manifest.getMainAttributes();
      if (headers == null) {
        DEFAULT_LOGGER.error("Could not find product information for war: {}", warFile);
        return null;
      }

      // obtain our product name manifest header
      // this must be present and at least one character in length
      final String productName = headers.getValue(MANIFEST_PRODUCT_NAME_HEADER);
      if (productName == null || productName.isEmpty()) {
        DEFAULT_LOGGER.error("Could not find product name for war: {}", warFile);
        return null;
      }

      final String productId = headers.getValue(MANIFEST_PRODUCT_ID_HEADER);
      if (productId == null || productId.isEmpty()) {
        DEFAULT_LOGGER.error("Could not find product id for war: {}", warFile);
        return null;
      }

      // obtain our license requirement manifest header
      // a license is required unless the header is set to false
      boolean requiresLicense = true;
      final String alternativeLicenseManifestHeaderValue = headers.getValue(MANIFEST_REQUIRES_LICENSE);
      // Only a case-insensitive "false" turns the requirement off. A missing header or a value
      // such as "no" or "0" keeps it on.
      if (alternativeLicenseManifestHeaderValue != null && alternativeLicenseManifestHeaderValue.equalsIgnoreCase("false")) {
        requiresLicense = false;
      }

      // Trimming happens after the emptiness checks, so a header of only spaces passes them and
      // yields an empty name or id.
      return new ProductData(productName.trim(), productId.trim(), requiresLicense);
    } catch (final IOException ex) {
      DEFAULT_LOGGER.error("There was a problem resolving product information", ex);
    }
    // Reached only when the jar cannot be opened or read.
    return null;
  }

  /**
   * Returns true if the war file can be deployed.
   *
   * War files which are R7 packaged content validate the war by verifying its certificate chain and confirming we have a
   * license for it.
   *
   * @param warFile
   *          the war file
   * @return true if the war file is valid
   * @throws com.belbeno.credential.cert.InvalidCertificateException
   *           if the certificate validation failed
   * @throws java.io.IOException
   *           if an exception occurred reading the war file
   */
  private boolean isValid(final File warFile) throws InvalidCertificateException, IOException
  {
    // deployWAR catches this exception and logs the null case on its own.
    if (warFile == null) {
      throw new IllegalArgumentException("The war file cannot be null");
    }

    final ProductData dataResolver = getProductData(warFile);
    if (dataResolver == null) {
      // there is an error getting the product data (logged above)
      return false;
    }
    DEFAULT_LOGGER.info("Attempting to deploy the {} product." , dataResolver.getProductName());

    // The id is upper-cased to match the constant names, so "centrics" and "CENTRICS" resolve to
    // the same entry.
    final Rapid7ProductFingerPrint productFingerPrint = Rapid7ProductFingerPrint.valueOf(dataResolver.getProductId().toUpperCase());
    if (productFingerPrint == null) {
      throw new IllegalStateException("Could not find fingerprint for: " + dataResolver.getProductName());
    }

    // if we get an exception we cannot process this war file
    final JarFileVerifier verifier = new JarFileVerifier(productFingerPrint.getFingerprint());
    // The signature is verified before the license flag is read, so even products that need no
    // license must pass. A failure surfaces as an exception, which deployWAR turns into a
    // rejection.
    verifier.verifyAllFilesInJar(warFile);

    if (!dataResolver.isLicenseRequired()) {
      // the manifest states no license is required
      return true;
    }

    // we only do any license check if the fingerprint is valid
    return isLicensed(dataResolver);
  }

  /**
   * Returns true if the product identified by the supplied data is licensed.
   *
   * @param dataResolver
   *          the product metadata from the WAR
   *
   * @return true if we have a license
   */
  private boolean isLicensed(final ProductData dataResolver)
  {
    // The same upper-cased id must also name a LicensedOption constant.
    final LicensedOption option = LicensedOption.valueOf(dataResolver.getProductId().toUpperCase());
    if (option == null) {
      DEFAULT_LOGGER.error("Could not find a license option for product: {}", dataResolver.getProductName());
      return false;
    }
    if (!NSC.getFeatureSet().isLicensedOption(option)) {
      DEFAULT_LOGGER.error("This product is not licensed: {}", dataResolver.getProductName());
      return false;
    }
    return true;
  }

  /**
   * Enumeration of public key fingerprints used to verify war files.
   */
  private enum Rapid7ProductFingerPrint
  {
    /**
     * Each constant name must equal an upper-cased R7Product-Id value. Both products are verified
     * against the same fingerprint value.
     */
    CENTRICS(4373089440167643842L),
    ADAPTIVE_SECURITY(4373089440167643842L);

    /**
     * Called at enum constructor time when initializing singleton instances.
     *
     * @param fingerprint
     *          the public key fingerprint
     */
    Rapid7ProductFingerPrint(final Long fingerprint)
    {
      m_fingerPrint = fingerprint;
    }

    /**
     * Returns the public key fingerprint.
     *
     * @return the public key fingerprint
     */
    public Long getFingerprint()
    {
      return m_fingerPrint;
    }

    /**
     * The public key fingerprint.
     */
    private final Long m_fingerPrint;
  }

  /**
   * Assists with reading product information from a war file.
   */
  static class ProductData
  {
    /**
     * Name and id are never null, which the constructor enforces, and all fields are final.
     */
    private final String m_productName;
    private final String m_productId;
    private final boolean m_requiresLicense;

    /**
     * Instantiates a new <tt>ProductData</tt> instance.
     *
     * @param product
     *          the product name
     * @param productId
     *          the product identifier
     * @param requiresLicense
     *          if the product has an associated product license or not
     */
    public ProductData(final String product, final String productId, final boolean requiresLicense)
    {
      m_productName = Objects.requireNonNull(product, "The product name cannot be null");
      m_productId = Objects.requireNonNull(productId, "The product name cannot be null");
      m_requiresLicense = requiresLicense;
    }

    /**
     * Returns the product name.
     *
     * @return the product name
     */
    public String getProductName()
    {
      return m_productName;
    }

    /**
     * Returns the product identifier.
     *
     * @return the product identifier
     */
    public String getProductId()
    {
      return m_productId;
    }

    /**
     * Returns if we should attempt to validate the war against a license.
     *
     * @return if we should attempt to validate the war against a license
     */
    public boolean isLicenseRequired()
    {
      return m_requiresLicense;
    }
  }
}
