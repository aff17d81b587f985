/*
 * Carries one site's data for JSON output: id, name, description, type, a risk-derived importance,
 * last and next scan details, and six nested Resource slots. Two setters fill a second field:
 * setRiskFactor fills importance and setDynamic fills type, so calling the matching plain setter
 * afterwards overrides the derived value. JsonIgnore keeps the raw risk factor and the dynamic
 * flag out of JSON, so importance and type are their only serialized forms.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.json.date.CustomJSONDateSerializer;
import com.belbeno.nexpose.site.Site;

import java.util.Date;

public class SiteResource extends Resource {
	private String m_siteID;
	private String m_name;
	private boolean m_isDynamic;
	private String m_type;
	private Resource m_configuration;
	private Resource m_summary;
	private Resource m_exploits;
	private Resource m_malwareKits;
	private Resource m_vulnerabilities;
	private Resource m_vulnerabilityInstances;
	private String m_lastScanID;
	private Date m_lastScanDate;
	private Date m_nextScanDate;
	private String m_description;
	private Float m_riskFactor;
	private String m_importance;
	
	public SiteResource() {
    }
	
	/**
	 * String.valueOf turns the Integer into text, so a null id becomes the string "null" rather
	 * than a null field.
	 */
	public void setSiteID(Integer id) {
        m_siteID = String.valueOf(id);
    }
	    
    @JsonProperty("id")
    public String getSiteID() {
    	return m_siteID;
    }
    
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }
    
    /**
     * The description is read and written through getTag and setTag but serialized under the key
     * "description".
     */
    @JsonProperty("description")
    public String getTag() {
        return m_description;
    }

    public void setTag(String description) {
        m_description = description;
    }
    
    @JsonIgnore
    public Float getRiskFactor() {
        return m_riskFactor;
    }

    public void setRiskFactor(Float riskFactor) {
        m_riskFactor = riskFactor;
        
        // Importance becomes the lowercased name of the constant that Site.RiskFactorType returns
        // for this value, or null when that lookup returns null. It is recomputed on every call
        // and replaces any value set directly through setImportance.
        Site.RiskFactorType riskFactorType = Site.RiskFactorType.getTypeForRiskFactor(riskFactor);
        setImportance(riskFactorType != null ? riskFactorType.name().toLowerCase() : null);
    }
    
    public String getImportance(){
        return m_importance;
    }
    
    public void setImportance(String importance){
        m_importance = importance;
    }
    
    @JsonIgnore
    public boolean isDynamic() {
    	return m_isDynamic;
    }
    
    public void setDynamic(boolean isDynamic) {
    	m_isDynamic = isDynamic;
    	// Type follows the flag as "dynamic" or "static". A later setType call can replace it,
    	// after which type and the flag may disagree.
    	setType(isDynamic ? "dynamic" : "static");
    }
    
    public String getType() {
    	return m_type;
    }
    
    public void setType(String type) {
    	m_type = type;
    }
    
    /**
     * As with the site id, a null Long yields the string "null".
     */
    public void setLastScanID(Long id){
        m_lastScanID = String.valueOf(id);
    }
    
    @JsonProperty("last_scan_id")
    public String getLastScanID(){
        return m_lastScanID;
    }
    
    /**
     * CustomJSONDateSerializer formats this date instead of Jackson's default date output;
     * next_scan_date uses the same serializer.
     */
    @JsonProperty("last_scan_date")
    @JsonSerialize(using = CustomJSONDateSerializer.class)
    public Date getLastScanDate(){
        return m_lastScanDate;
    }
    
    public void setLastScanDate(Date date){
        m_lastScanDate = date;
    }
    
    @JsonProperty("next_scan_date")
    @JsonSerialize(using = CustomJSONDateSerializer.class)
    public Date getNextScanDate(){
        return m_nextScanDate;
    }
    
    public void setNextScanDate(Date date){
        m_nextScanDate = date;
    }

    /**
     * The nested slots are typed only as Resource, so any Resource subtype can be stored in them,
     * and Jackson serializes the subtype's own properties.
     */
    public Resource getConfiguration() {
    	return m_configuration;
    }
    
    public void setConfiguration(Resource configuration) {
        m_configuration = configuration;
    }
    
    public Resource getSummary() {
    	return m_summary;
    }
    
    public void setSummary(Resource summary) {
        m_summary = summary;
    }
    
    public Resource getExploits() {
        return m_exploits;
    }
    
    public void setExploits(Resource exploits) {
        m_exploits = exploits;
    }
    
    @JsonProperty("malware_kits")
    public Resource getMalwareKits() {
        return m_malwareKits;
    }
    
    public void setMalwareKits(Resource malwareKits) {
        m_malwareKits = malwareKits;
    }
    
    public Resource getVulnerabilities() {
        return m_vulnerabilities;
    }
    
    public void setVulnerabilities(Resource vulnerabilities) {
        m_vulnerabilities = vulnerabilities;
    }
    
    @JsonProperty("vulnerability_instances")
    public Resource getVulnerabilityInstances() {
        return m_vulnerabilityInstances;
    }

    public void setVulnerabilityInstances(Resource vulnerabilityInstances) {
        m_vulnerabilityInstances = vulnerabilityInstances;
    }
}
