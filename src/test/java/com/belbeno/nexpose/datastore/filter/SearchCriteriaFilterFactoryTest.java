package com.belbeno.nexpose.datastore.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The filter that the asset table posts, read into the search that selects its assets.
 */
class SearchCriteriaFilterFactoryTest
{
    private static SearchCriteria read(String filters) throws Exception
    {
        SearchCriteriaFilterFactory factory = new SearchCriteriaFilterFactory();
        factory.parse(new StringReader("<filters>" + filters + "</filters>"));
        return factory.getSearchCriteria();
    }

    @Test
    void readsEachFilterIntoACriterionJoinedByAnd() throws Exception
    {
        SearchCriteria search = read("<filter type=\"siteID\" value=\"213\"/><filter type=\"osName\" value=\"Win\" approx=\"1\"/>"
            + "<filter type=\"deviceName\" value=\"server01\"/><filter type=\"deviceAddress\" value=\"10.0.0.4 - 10.0.0.9\"/><filter type=\"colour\" value=\"red\"/>");
        assertEquals("AND", search.getOperator());
        assertEquals(4, search.getCriteria().size());
        assertEquals(List.of("213"), search.getCriterion(BuiltInMetaData.SITE_NAME).getValues());
        assertEquals(CriterionOperator.CONTAINS, search.getCriterion(BuiltInMetaData.OS).getOperator());
        assertEquals(CriterionOperator.IS, search.getCriterion(BuiltInMetaData.ASSET).getOperator());
        assertEquals(List.of("10.0.0.4", "10.0.0.9"), search.getCriterion(BuiltInMetaData.IP_RANGE).getValues());
        assertEquals(List.of("10.0.0.7", "10.0.0.7"), read("<filter type=\"deviceAddress\" value=\"10.0.0.7\"/>")
            .getCriterion(BuiltInMetaData.IP_RANGE).getValues());
        assertThrows(SAXException.class, () -> read("<filter value=\"x\"/>"));
    }

    @Test
    void readsTheShortRangeWithTheLeadingOctetsOfItsStart() throws Exception
    {
        assertEquals(List.of("10.0.0.4", "10.0.0.9"), read("<filter type=\"deviceAddress\" value=\"10.0.0.4-9\"/>")
            .getCriterion(BuiltInMetaData.IP_RANGE).getValues());
    }
}
