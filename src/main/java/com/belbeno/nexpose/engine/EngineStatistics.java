/*
 * Holds one engine's reported system and product details. An instance is built either from a flat
 * key/value statistics map plus a caller-supplied timestamp, or empty and then filled through
 * setters, as the row mapper does. Missing numeric values are kept as -1. The product ID and
 * product version ID getters required by IEngineProductInfo turn -1 into "Unknown", while the
 * separate Num getters return the raw number. The engine type is stored as a string taken from the
 * enum's text.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nexpose.util.IEngineProductInfo;
import com.belbeno.nexpose.util.VersionInfoUtil;

import java.text.DateFormat;
import java.util.Map;
import java.util.Objects;

public class EngineStatistics implements IEngineProductInfo {

	private String m_version;
	private long m_lastUpdateID;
	/**
	 * Kept as the raw long read from the map; no date parsing or conversion happens in this class.
	 */
	private long m_lastUpdateDate;
	private String m_engineOS;
	private long m_totalRam;
	private int m_cpuCount;
	private String m_jreVersion;
	private int m_productVersionID;
	private long m_productID;
	private String m_productVersion;
	private String m_jvmVersion;
	private String m_fullContentUpdateID;
	private String m_dynamicContentUpdateID;
	private String m_serialNumber;
	private String m_distinguishedName;
	private String m_softwareRevision;
	private String m_productUpdateID;
	private String m_platformID;
	private String m_productName;
	private String m_netAddress;
	private String m_definedName;
	private String m_status;
	private String m_type;
	/**
	 * Comes from the caller or the row mapper, never from the statistics map, and takes no part in
	 * equals.
	 */
	private long m_timestamp;

	/**
	 * Leaves every numeric field at 0 rather than -1, so getProductID and getProductVersionID
	 * report "0" until the setters run.
	 */
	public EngineStatistics()
	{

	}

	/**
	 * For example, a map whose "system.cpu.count" entry is "8" yields a CPU count of 8, while an
	 * absent or "" entry yields -1. A present entry that is not a valid number makes Long.valueOf
	 * or Integer.valueOf throw NumberFormatException, which aborts construction. String fields are
	 * copied as they are, so any absent key leaves its field null.
	 */
	@SuppressWarnings("Duplicates")
	public EngineStatistics(Map<String, String> stats, long timestamp)
	{
		String lastUpdateIDStr = stats.get("system.lastUpdateID");
		String lastUpdateDateStr = stats.get("system.lastUpdateDate");
		String totalRamStr = stats.get("system.ram.total");
		String cpuCountStr = stats.get("system.cpu.count");
		String productVersionIDStr = stats.get(VersionInfoUtil.VersionConstants.VERSION_ID.getKeyID());
		String productIDStr = stats.get(VersionInfoUtil.VersionConstants.PRODUCT_ID.getKeyID());

		// Missing or empty numeric values are stored as -1
		m_version = stats.get("system.nseVer");
		m_lastUpdateID = lastUpdateIDStr != null && !lastUpdateIDStr.isEmpty() ? Long.valueOf(stats.get("system.lastUpdateID")) : -1l;
		m_lastUpdateDate = lastUpdateDateStr != null && !lastUpdateDateStr.isEmpty() ? Long.valueOf(stats.get("system.lastUpdateDate")) : -1l;
		m_engineOS = stats.get("system.os");
		m_totalRam = totalRamStr != null && !totalRamStr.isEmpty() ? Long.valueOf(stats.get("system.ram.total")) : -1l;
		m_cpuCount = cpuCountStr != null && !cpuCountStr.isEmpty() ? Integer.valueOf(stats.get("system.cpu.count")) : -1;
		m_jreVersion = stats.get("system.jre.version");
		m_productVersionID = productVersionIDStr != null && !productVersionIDStr.isEmpty() ? Integer.valueOf(productVersionIDStr) : -1;
		m_productID = productIDStr != null && !productIDStr.isEmpty() ? Long.valueOf(stats.get(VersionInfoUtil.VersionConstants.PRODUCT_ID.getKeyID())) : -1l;
		m_productVersion = stats.get(VersionInfoUtil.VersionConstants.VERSION.getKeyID());
		m_jvmVersion = stats.get(VersionInfoUtil.VersionConstants.VM_VERSION.getKeyID());
		m_fullContentUpdateID = stats.get(VersionInfoUtil.VersionConstants.CONTENT_UPDATE_ID.getKeyID());
		m_dynamicContentUpdateID = stats.get(VersionInfoUtil.VersionConstants.DYNAMIC_CONTENT_UPDATE_ID.getKeyID());
		m_serialNumber = stats.get(VersionInfoUtil.VersionConstants.SERIAL_NUMBER.getKeyID());
		m_distinguishedName = stats.get(VersionInfoUtil.VersionConstants.APP_DN.getKeyID());
		m_softwareRevision = stats.get(VersionInfoUtil.VersionConstants.SOFTWARED_REVISION.getKeyID());
		m_productUpdateID = stats.get(VersionInfoUtil.VersionConstants.PRODUCT_UPDATE_ID.getKeyID());
		m_platformID = stats.get(VersionInfoUtil.VersionConstants.PLATFORM_ID.getKeyID());
		m_productName = stats.get(VersionInfoUtil.VersionConstants.PRODUCT_NAME.getKeyID());
		m_netAddress = stats.get(VersionInfoUtil.VersionConstants.NET_ADDRESS.getKeyID());
		m_definedName = stats.get(VersionInfoUtil.VersionConstants.APP_NAME.getKeyID());
		m_status = stats.get(VersionInfoUtil.VersionConstants.ONLINE_STATUS.getKeyID());
		m_type = stats.get(VersionInfoUtil.VersionConstants.ENGINE_TYPE.getKeyID());
		// The timestamp is the only field not read from the map.
		m_timestamp = timestamp;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public long getLastUpdateID() {
		return m_lastUpdateID;
	}

	public void setLastUpdateID(long lastUpdateID) {
		m_lastUpdateID = lastUpdateID;
	}

	public long getLastUpdateDate() {
		return m_lastUpdateDate;
	}

	public void setLastUpdateDate(long lastUpdateDate) {
		m_lastUpdateDate = lastUpdateDate;
	}

	public String getEngineOS() {
		return m_engineOS;
	}

	public void setEngineOS(String engineOS) {
		m_engineOS = engineOS;
	}

	public long getTotalRam() {
		return m_totalRam;
	}

	public void setTotalRam(long totalRam) {
		m_totalRam = totalRam;
	}

	public int getCpuCount() {
		return m_cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		m_cpuCount = cpuCount;
	}

	public String getJreVersion() {
		return m_jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		m_jreVersion = jreVersion;
	}

	@Override
	public String getEngineType() {
		return m_type;
	}

	/**
	 * Stores the enum's toString text, which getEngineType then returns unchanged. A null type
	 * throws NullPointerException here.
	 */
	public void setEngineType(IEngineProductInfo.EngineType type) {
		this.m_type = type.toString();
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public void setTimestamp(long timestamp) {
		m_timestamp = timestamp;
	}

	public void setProductVersionID(int productVersionID)
	{
		m_productVersionID = productVersionID;
	}

	public void setProductID(long productID)
	{
		m_productID = productID;
	}

	public void setProductVersion(String productVersion)
	{
		m_productVersion = productVersion;
	}

	public void setJvmVersion(String jvmVersion)
	{
		m_jvmVersion = jvmVersion;
	}

	public void setFullContentUpdateID(String fullContentUpdateID)
	{
		m_fullContentUpdateID = fullContentUpdateID;
	}

	public void setDynamicContentUpdateID(String dynamicContentUpdateID)
	{
		m_dynamicContentUpdateID = dynamicContentUpdateID;
	}

	public void setSerialNumber(String serialNumber)
	{
		m_serialNumber = serialNumber;
	}

	public void setDistinguishedName(String distinguishedName)
	{
		m_distinguishedName = distinguishedName;
	}

	public void setSoftwareRevision(String softwareRevision)
	{
		m_softwareRevision = softwareRevision;
	}

	public void setProductUpdateID(String productUpdateID)
	{
		m_productUpdateID = productUpdateID;
	}

	public void setPlatformID(String platformID)
	{
		m_platformID = platformID;
	}

	public void setProductName(String productName)
	{
		m_productName = productName;
	}

	public void setNetAddress(String netAddress)
	{
		m_netAddress = netAddress;
	}

	public void setDefinedName(String definedName)
	{
		m_definedName = definedName;
	}

	public void setStatus(String status)
	{
		m_status = status;
	}

	@Override
	public String getProductVersionID() {
		// The -1 sentinel becomes "Unknown", while 7 becomes "7". A 0, as left by the no-argument
		// constructor or a NULL database column, is shown as "0", not "Unknown".
		return m_productVersionID == -1 ? "Unknown" : String.valueOf(m_productVersionID);
	}

	/**
	 * This is the raw value that equals compares, where -1 still marks a missing entry.
	 */
	public int getProductVersionIDNum() {
		return m_productVersionID;
	}

	@Override
	public String getProductVersion() {
		return m_productVersion;
	}

	@Override
	public String getVMVersion() {
		return m_jvmVersion;
	}

	@Override
	public String getDynamicContentUpdateID() {
		return m_dynamicContentUpdateID;
	}

	/**
	 * The DateFormat argument is not used; the stored text comes back exactly as it was received.
	 */
	@Override
	public String getDynamicContentUpdateID(DateFormat dateFormat) {
		return m_dynamicContentUpdateID;
	}

	@Override
	public String getFullContentUpdateID() {
		return m_fullContentUpdateID;
	}

	@Override
	public String getFullContentUpdateID(DateFormat dateFormat) {
		// As with the dynamic content overload, the format argument has no effect on the result.
		return m_fullContentUpdateID;
	}

	@Override
	public String getProductName() {
		return m_productName;
	}

	@Override
	public String getProductUpdateID() {
		return m_productUpdateID;
	}

	@Override
	public String getProductUpdateID(DateFormat dateFormat) {
		// Returns the same text as the no-argument overload whatever format is passed.
		return m_productUpdateID;
	}

	@Override
	public String getProductID() {
		// Uses the same sentinel mapping as getProductVersionID: -1 gives "Unknown", and 12345
		// gives "12345".
		return m_productID == -1 ? "Unknown" : String.valueOf(m_productID);
	}

	public long getProductIDNum() {
		return m_productID;
	}

	@Override
	public String getSoftwareRevision() {
		return m_softwareRevision;
	}

	@Override
	public String getPlatformID() {
		return m_platformID;
	}

	@Override
	public String getNetInfo() {
		return m_netAddress;
	}

	@Override
	public String getDistinguishedName() {
		return m_distinguishedName;
	}

	@Override
	public String getProductSerialNumber() {
		return m_serialNumber;
	}

	@Override
	public String getDefinedName() {
		return m_definedName;
	}

	@Override
	public String getStatus() {
		return m_status;
	}

	/**
	 * Every compared field goes through Objects.equals, which boxes the primitive fields, compares
	 * them by value and treats two nulls as equal. Because of the instanceof check, a subclass
	 * instance can compare equal to a base instance. The timestamp, product ID, product version
	 * text, network address, defined name and status are not compared. So two snapshots that
	 * differ only in those fields are equal.
	 */
	@Override
	public boolean equals(Object engineStatisticsObj)
	{
		if (this == engineStatisticsObj)
		{
			return true;
		}

		if (!(engineStatisticsObj instanceof EngineStatistics))
		{
			return false;
		}

		EngineStatistics engineStats = (EngineStatistics) engineStatisticsObj;

		return Objects.equals(m_version, engineStats.getVersion()) &&
				Objects.equals(m_lastUpdateID, engineStats.getLastUpdateID()) &&
				Objects.equals(m_lastUpdateDate, engineStats.getLastUpdateDate()) &&
				Objects.equals(m_engineOS, engineStats.getEngineOS()) &&
				Objects.equals(m_totalRam, engineStats.getTotalRam()) &&
				Objects.equals(m_cpuCount, engineStats.getCpuCount()) &&
				Objects.equals(m_jreVersion, engineStats.getJreVersion()) &&
				Objects.equals(m_productVersionID, engineStats.getProductVersionIDNum()) &&
				Objects.equals(m_jvmVersion, engineStats.getVMVersion()) &&
				Objects.equals(m_fullContentUpdateID, engineStats.getFullContentUpdateID()) &&
				Objects.equals(m_dynamicContentUpdateID, engineStats.getDynamicContentUpdateID()) &&
				Objects.equals(m_serialNumber, engineStats.getProductSerialNumber()) &&
				Objects.equals(m_distinguishedName, engineStats.getDistinguishedName()) &&
				Objects.equals(m_softwareRevision, engineStats.getSoftwareRevision()) &&
				Objects.equals(m_productUpdateID, engineStats.getProductUpdateID()) &&
				Objects.equals(m_platformID, engineStats.getPlatformID()) &&
				Objects.equals(m_productName, engineStats.getProductName()) &&
				Objects.equals(m_type, engineStats.getEngineType());
	}

	/**
	 * Returns 0 for every instance, so any two objects that equals accepts always share a hash
	 * code, whatever their fields hold.
	 */
	@Override
	public int hashCode()
	{
		return 0;
	}
}
