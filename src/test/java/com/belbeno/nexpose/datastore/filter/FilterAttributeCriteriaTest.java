package com.belbeno.nexpose.datastore.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Export filters: conditions built from request text by the factory, gathered per attribute, then
 * matched against each record's attribute values.
 */
class FilterAttributeCriteriaTest {

    private static IFilterAttributeCondition<?> condition(String name, String value, FilterConditionType type, Matcher matcher) {
        return FilterAttributeConditionFactory.createFilterAttributeCondition(name, value, type, matcher);
    }

    @Test
    void filtersRecordsByTextNumberAndDate() {
        FilterAttributeCriteria criteria = new FilterAttributeCriteria();
        criteria.addCondition(condition("os", "Linux", FilterConditionType.STRING, Matcher.EQUALS));
        criteria.addCondition(condition("os", "Windows", FilterConditionType.STRING, Matcher.EQUALS));
        criteria.addCondition(condition("site", "12", FilterConditionType.POSITIVE_NUMBER, Matcher.EQUALS));
        criteria.addCondition(condition("modified", "2020-01-01T00:00:00Z", FilterConditionType.DATE_TIME, Matcher.GREATER_EQUAL));

        assertEquals(3, criteria.getSize());
        assertTrue(criteria.match("os", "Windows"));
        assertFalse(criteria.match("os", "Solaris"));
        assertTrue(criteria.match("site", 12L));
        assertFalse(criteria.match("site", 13L));
        assertTrue(criteria.match("modified", 1577836800000L));
        assertFalse(criteria.match("modified", 1577836799999L));
        assertTrue(criteria.match("unfiltered", "anything"));
    }

    @Test
    void dateConditionsCompareByMatchType() {
        long t = 1000L;
        assertTrue(new DateFilterAttributeCondition("d", t, Matcher.EQUALS).match(t));
        assertFalse(new DateFilterAttributeCondition("d", t, Matcher.EQUALS).match(t + 1));
        assertTrue(new DateFilterAttributeCondition("d", t, Matcher.LESS).match(t - 1));
        assertFalse(new DateFilterAttributeCondition("d", t, Matcher.LESS).match(t));
        assertTrue(new DateFilterAttributeCondition("d", t, Matcher.LESS_EQUAL).match(t));
        assertFalse(new DateFilterAttributeCondition("d", t, Matcher.LESS_EQUAL).match(t + 1));
        assertTrue(new DateFilterAttributeCondition("d", t, Matcher.GREATER).match(t + 1));
        assertFalse(new DateFilterAttributeCondition("d", t, Matcher.GREATER).match(t));
        assertFalse(new DateFilterAttributeCondition("d", t, Matcher.GREATER_EQUAL).match(null));
        // epoch milliseconds are read as they are
        assertTrue(((DateFilterAttributeCondition) condition("d", "1000", FilterConditionType.DATE_TIME, Matcher.EQUALS)).match(t));
    }

    @Test
    void refusesValuesAndMatchTypesThatTheirConditionCannotHandle() {
        assertThrows(IllegalArgumentException.class, () -> condition("site", "-3", FilterConditionType.POSITIVE_NUMBER, Matcher.EQUALS));
        assertThrows(IllegalArgumentException.class, () -> condition("site", "twelve", FilterConditionType.POSITIVE_NUMBER, Matcher.EQUALS));
        assertThrows(IllegalArgumentException.class, () -> condition("os", "", FilterConditionType.STRING, Matcher.EQUALS));
        assertThrows(IllegalArgumentException.class, () -> condition("os", "Linux", FilterConditionType.STRING, Matcher.GREATER));
        assertThrows(IllegalArgumentException.class, () -> condition("d", "yesterday", FilterConditionType.DATE_TIME, Matcher.LESS));
        assertThrows(IllegalArgumentException.class, () -> new FilterAttributeCriteria().match(null, "x"));
        assertFalse(new PositiveNumberFilterAttributeCondition("site", 5, Matcher.EQUALS).match(0L));
    }
}
