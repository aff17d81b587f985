/*
 * Gathers the settings for a report template: name, description, type, an uploaded multipart file,
 * section names, report attributes, and detail and asset-display choices. Three nested settings
 * classes hold cover page, baseline comparison and executive summary options. Every field is set
 * through its own setter, and there is no constructor logic or check across fields, so any of them
 * can stay null.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nexpose.report.ReportAttribute;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public class ReportTemplateDTO {
	private String m_name; 
	private String m_description;
	private ReportTemplateType m_type;
	private TechnicalDetailsLevel m_technicalDetails;
	private AssetDisplayPreference m_assetDisplayPreference;
	/**
	 * Spring's MultipartFile holds an uploaded file from a multipart request.
	 */
	private MultipartFile m_file;
	/**
	 * Sections and fields are stored as the lists the caller passes in, with no copy.
	 */
	private List<String> m_sections;
	private CoverPageSettings m_coverPageSettings;
	private BaselineComparisonSettings m_baselineComparisonSettings;
	private ExecutiveSummarySettings m_executiveSummarySettings;
	private List<ReportAttribute> m_fields;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public ReportTemplateType getType() {
		return m_type;
	}

	public void setType(ReportTemplateType type) {
		m_type = type;
	}

	public MultipartFile getFile() {
		return m_file;
	}

	public void setFile(MultipartFile file) {
		m_file = file;
	}

	public void setSections(List<String> sections) {
		m_sections = sections;
	}

	public List<String> getSections() {
		return m_sections;
	}

	public AssetDisplayPreference getAssetDisplayPreference() {
		return m_assetDisplayPreference;
	}

	public void setAssetDisplayPreference(
			AssetDisplayPreference assetDisplayPreference) {
		m_assetDisplayPreference = assetDisplayPreference;
	}

	public TechnicalDetailsLevel getTechnicalDetails() {
		return m_technicalDetails;
	}

	public void setTechnicalDetails(TechnicalDetailsLevel technicalDetails) {
		m_technicalDetails = technicalDetails;
	}

	public CoverPageSettings getCoverPageSettings() {
		return m_coverPageSettings;
	}

	public void setCoverPageSettings(CoverPageSettings coverPageSettings) {
		this.m_coverPageSettings = coverPageSettings;
	}

	public BaselineComparisonSettings getBaselineComparisonSettings() {
		return m_baselineComparisonSettings;
	}

	public void setBaselineComparisonSettings(
			BaselineComparisonSettings baselineComparisonSettings) {
		this.m_baselineComparisonSettings = baselineComparisonSettings;
	}

	public ExecutiveSummarySettings getExecutiveSummarySettings() {
		return m_executiveSummarySettings;
	}

	public void setExecutiveSummarySettings(
			ExecutiveSummarySettings executiveSummarySettings) {
		this.m_executiveSummarySettings = executiveSummarySettings;
	}

	public void setFields(List<ReportAttribute> fields) {
		m_fields = fields;		
	}
	
	public List<ReportAttribute> getFields() {
		return m_fields;
	}

	/**
	 * Chooses whether assets appear by name, by IP address or by both.
	 */
	public enum AssetDisplayPreference {
		DISPLAY_ASSET_NAME,
		DISPLAY_IP_ADDRESS,
		DISPLAY_ASSET_NAME_AND_IP;
	}

    /**
     * Each constant carries a lowercase property string, so MEDIUM_DETAIL.getPropertyValue()
     * returns "medium".
     */
    public enum TechnicalDetailsLevel {
    	NO_DETAIL("none"),
		LOW_DETAIL("low"),
		MEDIUM_DETAIL("medium"),
		HIGH_DETAIL("high");
    	
    	private String m_propertyValue;
    	
    	public String getPropertyValue() {
    		return m_propertyValue;
    	}
    	
    	TechnicalDetailsLevel(String propertyValue) {
    		m_propertyValue = propertyValue;
    	}
    	
    }

	/**
	 * Cover page options: logo and title text and two flags for including dates.
	 */
	public static class CoverPageSettings {
		private String m_logo;
		private String m_title;
		private boolean m_includeScanDate;
		private boolean m_includeReportDate;

		public String getLogo() {
			return m_logo;
		}

		public void setLogo(String logo) {
			this.m_logo = logo;
		}

		public String getTitle() {
			return m_title;
		}

		public void setTitle(String title) {
			this.m_title = title;
		}

		public boolean isIncludeScanDate() {
			return m_includeScanDate;
		}

		public void setIncludeScanDate(boolean includeScanDate) {
			this.m_includeScanDate = includeScanDate;
		}

		public boolean isIncludeReportDate() {
			return m_includeReportDate;
		}

		public void setIncludeReportDate(boolean includeReportDate) {
			this.m_includeReportDate = includeReportDate;
		}
		
		/**
		 * Null and "" both count as empty text. The result is true only when logo and title are
		 * both empty and both flags are false. For example, a null logo with an empty title and
		 * includeScanDate set to true returns false.
		 */
		public boolean isEmpty() {
			boolean logoEmpty = (m_logo == null) ? true :  m_logo.isEmpty();
			boolean titleEmpty  =(m_title  == null) ? true :  m_title.isEmpty();
			
			return logoEmpty && titleEmpty && !m_includeScanDate && !m_includeReportDate;
		}

	}
	
	/**
	 * The selection option and the date string are set separately, and nothing here ties the date
	 * to a particular option.
	 */
	public static class BaselineComparisonSettings {
		
		private SelectionOption m_selectionOption;
		private String m_date;
		
		public enum SelectionOption {
			FIRST_SCAN,
			PREVIOUS_SCAN,
			SPECIFIC_SCAN_DATE;
		}
		
		public SelectionOption getSelectionOption() {
			return m_selectionOption;
		}
		public void setSelectionOption(SelectionOption selectionOption) {
			m_selectionOption = selectionOption;
		}
		public String getDate() {
			return m_date;
		}
		public void setDate(String date) {
			m_date = date;
		}
	}
	
	/**
	 * Holds only the introduction text for the executive summary.
	 */
	public static class ExecutiveSummarySettings {
		private String m_introduction;

		public String getIntroduction() {
			return m_introduction;
		}

		public void setIntroduction(String introduction) {
			m_introduction = introduction;
		}
	}

}
