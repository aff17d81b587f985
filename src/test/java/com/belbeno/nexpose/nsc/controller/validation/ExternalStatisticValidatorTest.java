package com.belbeno.nexpose.nsc.controller.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.statistics.ExternalStatistic;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * Statistics that outside integrations post: product name, statistic key and a JSON value, each
 * checked against its rule.
 */
class ExternalStatisticValidatorTest {

    private static Set<String> errorFields(String product, String key, String value) {
        ExternalStatistic statistic = new ExternalStatistic();
        statistic.setProduct(product);
        statistic.setStatisticKey(key);
        statistic.setStatisticValue(value);
        BindingResult result = new BeanPropertyBindingResult(statistic, "statistic");
        new ExternalStatisticValidator().validate(statistic, result);
        return result.getFieldErrors().stream().map(FieldError::getField).collect(Collectors.toSet());
    }

    @Test
    void acceptsWellFormedStatistic() {
        assertTrue(errorFields("my_tool.v2", "external.integration.scan_count", "{\"count\":3}").isEmpty());
        assertTrue(errorFields("abc", "external.integration.a.b", "42").isEmpty());
    }

    @Test
    void rejectsEachBadField() {
        assertEquals(Set.of("product", "statisticKey", "statisticValue"), errorFields("", null, ""));
        assertEquals(Set.of("statisticValue"), errorFields("tool", "external.integration.abc", "{count:"));
        for (String product : new String[] {"ab", "_tool", "tool.", "to..ol", "to__ol", "tool-x", "t234567890123456789012345678901"}) {
            assertEquals(Set.of("product"), errorFields(product, "external.integration.abc", "1"), product);
        }
        for (String key : new String[] {"external.integration.ab", "external.integration.a..b", "external.integration.abc_",
                "internal.integration.abc", "external.integration.abcdefghijklmnop"}) {
            assertEquals(Set.of("statisticKey"), errorFields("tool", key, "1"), key);
        }
    }
}
