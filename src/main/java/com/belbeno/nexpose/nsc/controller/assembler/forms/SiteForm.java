/*
 * Carries a site request's search criteria, criterion list and metadata string as plain
 * properties. Unlike the asset group and tag forms it does no conversion, and each getter returns
 * the stored reference, or null if its setter was never called.
 */
package com.belbeno.nexpose.nsc.controller.assembler.forms;

import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class SiteForm {
   private SearchCriteria m_searchCriteria;
   private List<Criterion> m_criteria;
   private String m_metadata;

   public SearchCriteria getSearchCriteria() {
      return m_searchCriteria;
   }

   public void setSearchCriteria(final SearchCriteria searchCriteria) {
      m_searchCriteria = searchCriteria;
   }

   public List<Criterion> getCriteria() {
      return m_criteria;
   }

   public void setCriteria(final List<Criterion> criteria) {
      m_criteria = criteria;
   }

   public String getMetadata() {
      return m_metadata;
   }

   public void setMetadata(final String metadata) {
      m_metadata = metadata;
   }
}
