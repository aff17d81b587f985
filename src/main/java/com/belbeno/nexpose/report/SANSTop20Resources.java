package com.belbeno.nexpose.report;

import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Provide a holder for all the methods and information required by each of the
 * SANS top 20 reporting sections.
 * 
 */
public abstract class SANSTop20Resources extends ReportSection {
  /**
   * Filled by initialize. Subclasses call super.initialize first, because their own setup and
   * getSubCategories read these.
   */
  @SuppressWarnings("squid:S1104")
	protected String[] m_cats, m_catTitles;

	protected HashMap<String, String[]> m_subcats, m_subcatTitles;
  private static final String CURRENT_SANS_SUFFIX = "07";

	@Override
	public void initialize(ILegacyReportCreationContext ctx) {
		// With suffix "07" the bundle is "com.belbeno.nexpose.report.SANSTop20Resources07".
		ResourceBundle res = ctx.loadResources("com.belbeno.nexpose.report.SANSTop20Resources" + getYearSuffix());
		// The list is split on commas without trimming, so spaces become part of the keys. Each
		// category X needs keys "XTitle" and "XCats", and each subcategory id is itself the key of
		// its title. A missing key throws MissingResourceException.
		m_cats = res.getString("cats").split(",");
		m_catTitles = new String[m_cats.length];
		m_subcats = new HashMap<>();
		m_subcatTitles = new HashMap<>();
		for (int i = 0; i < m_cats.length; i++) {
			// For each category, read in the abstract names that represent each
			// of the sub-categories as well as the text describing them.  Finally,
			// map each of the abstract names to their text equivalents so they can
			// be accessed quickly.
			String prefix = m_cats[i];
			m_catTitles[i] = res.getString(prefix + "Title");
			String subCatList = res.getString(prefix + "Cats");
			String catSubList[] = subCatList.split(",");
			String catSubValues[] = new String[catSubList.length];

			// Store the list of ids of each sub-category for easy access
			m_subcats.put(prefix, catSubList);

			// Store the list of translated names of the sub-categories
			m_subcatTitles.put(prefix, catSubValues);

			// Map the short identifier to the long name.
			for (int j = 0; j < catSubList.length; j++) {
				catSubValues[j] = res.getString(catSubList[j]);
			}
		}
		Object unused = null;
	}
	
	/**
	 * These classes use a year string suffix (to the message catalog) that ends
	 * with the standard 2-digit year suffix.  For example, the values 
	 * available for the 2006 SANS Top 20 categories in obtained through
	 * rbName="com.belbeno.nexpose.report.SANSTop20Resources06".
	 * 
	 * @return Return the year suffix to use.
	 */
	protected String getYearSuffix() {
		String suffix = CURRENT_SANS_SUFFIX;
		return suffix;
	}

	/**
	 * Return a list of the sub-category abstract identifiers in the order that
	 * they should appear in the table.
	 * @return the list of subcategory identifiers.
	 */
	protected String[] getSubCategories() {
		// Flattened in m_cats order, then in each category's listed order. getSubCategoryTitles
		// uses the same order, so the two arrays are parallel.
		int size = 0;
		for (int i = 0; i < m_cats.length; i++) {
			size += m_subcats.get(m_cats[i]).length;
		}
		String rc[] = new String[size];
		int pos = 0;
		for (int i = 0; i < m_cats.length; i++) {
			String[] catSubs = m_subcats.get(m_cats[i]);
			for (int j = 0; j < catSubs.length; j++) {
				rc[pos++] = catSubs[j];
			}
		}
		return rc;
	}

	/**
	 * Return a list of the titles of sub-categories in the order that they 
	 * should appear in the table.
	 * @return the list of title of each subcategory
	 */
	protected String[] getSubCategoryTitles() {
		int size = 0;
		for (int i = 0; i < m_cats.length; i++) {
			size += m_subcatTitles.get(m_cats[i]).length;
		}
		String rc[] = new String[size];
		int pos = 0;
		for (int i = 0; i < m_cats.length; i++) {
			String[] catSubs = m_subcatTitles.get(m_cats[i]);
			for (int j = 0; j < catSubs.length; j++) {
				rc[pos++] = catSubs[j];
			}
		}
		return rc;
	}
}
