/*
 * Generates a JavaScript source file that publishes the product's licensed feature set to browser
 * pages. export writes a fixed header, then a NeXposeFeatures constructor whose body assigns one
 * property for each value read from the IFeatureSet. It then fills a licensedOptions map from the
 * set's option list and adds prototype getter functions. The script creates a single instance as
 * document.nxp.featureSet, and the getters read from that global rather than from this. The writer
 * is flushed at the end but left open for the caller.
 */
package com.belbeno.nexpose.nsc.http;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.util.List;

/**
 * Utility class for exporting the feature set to an external nexpose-features.js file.
 */
public class FeatureSetExporter
{
  public static final int MAX_FEATURE_SET_SIZE = 8192;
  /**
   * Name under which the generated script is served or stored; export itself never refers to it.
   */
  public static final String FEATURESET_FILENAME = "nexpose-features.js";

  /**
   * Writes the whole script in one pass from the current values of fset, so the output is a
   * snapshot and a later change to the feature set needs another export. An IOException from the
   * writer stops output part way through and propagates to the caller.
   */
  public void export(BufferedFormattedWriter out, IFeatureSet<ReportTemplateID> fset) throws IOException
  {
    out.write("/**"); out.newLine();
    out.write(" * COPYRIGHT (C) 2009-2015, Example Vendor Inc., Example City, USA.  All rights reserved."); out.newLine();
    out.write(" * This material contains unpublished, copyrighted work including"); out.newLine();
    out.write(" * confidential and proprietary information of Example Vendor."); out.newLine();
    out.write(" */"); out.newLine(); out.newLine();
    // Reuses an existing document.nxp namespace object if another script has already created one,
    // so any other members placed on it are kept.
    out.write("document.nxp = document.nxp || {};"); out.newLine();
    // Calling the constructor before its declaration works because JavaScript hoists function
    // declarations, and the prototype getters assigned further down are still found through the
    // prototype chain when they are called.
    out.write("document.nxp.featureSet = new NeXposeFeatures();"); out.newLine();
    
    out.write("function NeXposeFeatures ()"); out.newLine();
    out.write("{"); out.newLine();
    // String values are escaped before being placed inside a double-quoted literal, so a quote or
    // backslash in the edition cannot end the literal early; booleans and numbers below are
    // written as bare literals such as true or 25.
    out.write("this.edition=\""); out.write(StringUtils.javaScriptEscape(fset.getEdition())); out.write("\";"); out.newLine();
    out.write("this.eval="); out.write(Boolean.toString(fset.isEval())); out.write(";"); out.newLine();
    out.write("this.maxUsers="); out.write(Integer.toString(fset.getMaxUsers())); out.write(";"); out.newLine();
    out.write("this.supportsConcurrentUserLogins="); out.write(Boolean.toString(fset.isConcurrentUserLoginSupported())); out.write(";"); out.newLine();
    out.write("this.supportsExternalUserAuth="); out.write(Boolean.toString(fset.isExternalUserAuthSupported()));  out.write(";"); out.newLine();
    out.write("this.supportsCustomRoles="); out.write(Boolean.toString(fset.isCustomRolesSupported()));  out.write(";"); out.newLine();
    out.write("this.supportsAPI="); out.write(Boolean.toString(fset.isAPISupported())); out.write(";"); out.newLine();
    out.write("this.supportsScanEngines="); out.write(Boolean.toString(fset.isScanEnginesSupported())); out.write(";"); out.newLine();
    out.write("this.supportsCustomDatastore="); out.write(Boolean.toString(fset.isCustomDatastoreSupported()));out.write(";"); out.newLine();
    out.write("this.supportsExporting="); out.write(Boolean.toString(fset.isExportingSupported()));out.write(";"); out.newLine();
    out.write("this.supportsReportDistribution="); out.write( Boolean.toString(  fset.isReportDistributionSupported())); out.write(";"); out.newLine();
    out.write("this.supportsReportCopyOnServer="); out.write( Boolean.toString(  fset.isReportCopyOnServerSupported())); out.write(";"); out.newLine();
    out.write("this.supportsSmtpRelayServer="); out.write( Boolean.toString(  fset.isSmtpRelayServerSupported())); out.write(";"); out.newLine();    
    out.write("this.supportsTicketing="); out.write( Boolean.toString(  fset.isTicketingSupported())); out.write(";"); out.newLine();
    out.write("this.supportsAlerting="); out.write( Boolean.toString(  fset.isAlertingSupported())); out.write(";"); out.newLine();
    out.write("this.supportsCustomScanTemplates="); out.write( Boolean.toString(  fset.isCustomScanTemplatesSupported())); out.write(";");out.newLine();
    out.write("this.supportsCustomReportTemplates="); out.write(Boolean.toString(  fset.isCustomReportTemplatesSupported()));out.write(";");out.newLine();
    out.write("this.supportsCustomRiskModels="); out.write(Boolean.toString(  fset.isCustomRiskModelsSupported()));out.write(";");out.newLine();
    out.write("this.supportsHostedEngine="); out.write(Boolean.toString( fset.isHostedEngineSupported())); out.write(";"); out.newLine();
    // These flags come from isLicensedOption rather than a dedicated getter, so each is true only
    // when that option is licensed.
    out.write("this.supportsVirtualization="); out.write(Boolean.toString( fset.isLicensedOption(LicensedOption.VIRTUALIZATION))); out.write(";"); out.newLine();
    out.write("this.supportsMobile="); out.write(Boolean.toString(fset.isLicensedOption(LicensedOption.MOBILE))); out.newLine();
    out.write("this.supportsExposureAnalytics="); out.write(Boolean.toString(fset.isExposureAnalyticsSupported())); out.write(";"); out.newLine();
    out.write("this.supportsRemediationAnalytics="); out.write(Boolean.toString(fset.isRemediationAnalyticsSupported())); out.write(";"); out.newLine();
    out.write("this.supportsAgents="); out.write(Boolean.toString(fset.isAgentsSupported())); out.write(";"); out.newLine();
    out.write("this.supportsVirtualScanning="); out.write(Boolean.toString(fset.isLicensedOption(LicensedOption.VIRTUALSCANNING))); out.write(";"); out.newLine();
    out.write("this.supportsAllBuiltInReportTemplates="); out.write(Boolean.toString( fset.allowsAllBuiltInReportTemplates())); out.write(";"); out.newLine();
    out.write("this.supportsMultiTenant="); out.write(Boolean.toString( fset.isMultiTenantSupported())); out.write(";"); out.newLine();
    out.write("this.supportsScanEnginePool="); out.write(Boolean.toString( fset.isEnginePoolSupported())); out.write(";"); out.newLine();
    out.write("this.defaultEdition=\""); out.write(StringUtils.javaScriptEscape(fset.getDefaultEdition())); out.write("\";"); out.newLine();
    // Starts as an empty map, so an option missing from the list has no key and a lookup for it
    // yields undefined, which scripts treat as false.
    out.write("this.licensedOptions = {};"); out.newLine();
    // The double cast through the raw List type reuses the returned list as List<LicensedOption>;
    // it is unchecked, so an element of another type would throw ClassCastException when the loop
    // reads it.
    for (LicensedOption option : (List<LicensedOption>) (List) fset.getLicensedOptions())
    {
      // Keys are the enum constant names, so VIRTUALIZATION produces
      // this.licensedOptions['VIRTUALIZATION'] = true; and only options in the list get a key.
      out.write("this.licensedOptions['"); out.write(StringUtils.javaScriptEscape(option.name())); out.write("'] = true;"); out.newLine();
    }
    out.write("}"); out.newLine(); 
    
    // Each getter ignores its receiver and returns the named property of document.nxp.featureSet,
    // so it reports the published instance even when invoked on another NeXposeFeatures object.
    out.write("NeXposeFeatures.prototype.getEdition = function(){return document.nxp.featureSet.edition;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getEval = function(){return document.nxp.featureSet.eval;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getMaxUsers = function(){return document.nxp.featureSet.maxUsers;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsConcurrentUserLogins = function(){return document.nxp.featureSet.supportsConcurrentUserLogins;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsExternalUserAuth = function(){return document.nxp.featureSet.supportsExternalUserAuth;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsCustomRoles = function(){return document.nxp.featureSet.supportsCustomRoles;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsAPI = function(){return document.nxp.featureSet.supportsAPI;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsScanEngines = function(){return document.nxp.featureSet.supportsScanEngines;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsCustomDatastore = function(){return document.nxp.featureSet.supportsCustomDatastore;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsExporting = function(){return document.nxp.featureSet.supportsExporting;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsReportDistribution = function(){return document.nxp.featureSet.supportsReportDistribution;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsReportCopyOnServer = function(){return document.nxp.featureSet.supportsReportCopyOnServer;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsSmtpRelayServer = function(){return document.nxp.featureSet.supportsSmtpRelayServer;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsTicketing = function(){return document.nxp.featureSet.supportsTicketing;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsExposureAnalytics = function(){return document.nxp.featureSet.supportsExposureAnalytics;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsAlerting = function(){return document.nxp.featureSet.supportsAlerting;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsCustomScanTemplates = function(){return document.nxp.featureSet.supportsCustomScanTemplates;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsVirtualization = function(){return document.nxp.featureSet.supportsVirtualization;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsCustomReportTemplates = function(){return document.nxp.featureSet.supportsCustomReportTemplates;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsCustomRiskModels = function(){return document.nxp.featureSet.supportsCustomRiskModels;}"); out.newLine();
    // Takes an option name as a string key, such as 'MOBILE', and returns true when that option
    // was written into licensedOptions, or undefined otherwise.
    out.write("NeXposeFeatures.prototype.getSupportsLicensedOption = function(option){return document.nxp.featureSet.licensedOptions[option];}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsHostedEngine = function(){return document.nxp.featureSet.supportsHostedEngine;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsAllBuiltInReportTemplates = function(){return document.nxp.featureSet.supportsAllBuiltInReportTemplates;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsMultiTenant = function(){return document.nxp.featureSet.supportsMultiTenant;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getSupportsScanEnginePool = function(){return document.nxp.featureSet.supportsScanEnginePool;}"); out.newLine();
    out.write("NeXposeFeatures.prototype.getDefaultEdition = function(){return document.nxp.featureSet.defaultEdition;}"); out.newLine();
    
    // Flushing pushes the buffered script to the underlying stream before returning; closing the
    // writer is left to the caller.
    out.flush();
  }

} // FeatureSetExporter
