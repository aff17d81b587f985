package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nexpose.report.VulnCategoryFilter.VulnFilterMode;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * A report's vulnerability category filter, read from its "mode:categories" text and written back.
 */
class VulnCategoryFilterTest {

    @Test
    void readsModeAndCategoriesAndWritesThemBack() {
        VulnCategoryFilter filter = new VulnCategoryFilter("Exclude:Web , Web Server,,Web,Policy: Linux");
        assertEquals(VulnFilterMode.EXCLUDE, filter.getFilterMode());
        assertEquals(Arrays.asList("Web", "Web Server", "Policy: Linux"), new ArrayList<>(filter.getCategories()));
        assertEquals("exclude:Web,Web Server,Policy: Linux", filter.toString());
        assertEquals(filter.getCategories(), new VulnCategoryFilter(filter.toString()).getCategories());
        assertEquals(VulnFilterMode.INCLUDE, new VulnCategoryFilter("include:SSL").getFilterMode());
    }

    @Test
    void refusesFiltersWithoutModeOrCategories() {
        assertThrows(IllegalArgumentException.class, () -> new VulnCategoryFilter("Web,SSL"));
        assertThrows(IllegalArgumentException.class, () -> new VulnCategoryFilter(" include:Web"));
        assertThrows(IllegalArgumentException.class, () -> new VulnCategoryFilter("only:Web"));
        assertThrows(IllegalArgumentException.class, () -> new VulnCategoryFilter("include: , "));
        assertThrows(NullPointerException.class, () -> new VulnCategoryFilter(null));
    }
}
