/*
 * Validates an external statistic by checking its product key, statistic key and JSON value
 * separately, so one call can record an error on each of the three fields. Both key checks build a
 * full-match pattern from a shared prefix and suffix of look-around assertions placed around a
 * character-class body.
 */
package com.belbeno.nexpose.nsc.controller.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.belbeno.nexpose.statistics.ExternalStatistic;

import java.io.IOException;
import java.util.regex.Pattern;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validates an ExternalStatistic object
 */
public class ExternalStatisticValidator implements Validator
{
    /**
     * These are anchored lookaheads: the string may not start with '.' or '_' and may not contain
     * '..' or '__' anywhere. For example, 'my..prod' fails here before the body is tried.
     */
    private static final String PRE_PREVENT_DUPLICATE_ALLOWED_CHARACTERS  = "^(?!\\.)(?!\\_)(?!.*\\.\\.)(?!.*\\_\\_)";
    /**
     * These lookbehinds sit after the body, so the last matched character may not be '_' or '.';
     * 'prod_' fails.
     */
    private static final String POST_PREVENT_DUPLICATE_ALLOWED_CHARACTERS = "(?<!\\_)(?<!\\.)";

    //The product name must be between 3 and 30 characters long, can contain a-z, A-Z, 0-9, _, . only and must start and end with a-z, A-Z or 0-9,
    //not a . or _, and cannot contain several consecutive . or _
    private static final String VALID_PRODUCT_KEY_REGEX   = PRE_PREVENT_DUPLICATE_ALLOWED_CHARACTERS + "[a-zA-Z0-9\\.\\_]{3,30}+"
                                                            + POST_PREVENT_DUPLICATE_ALLOWED_CHARACTERS;
    //The statistic key must start with "external.integration." followed by 3 to 15 characters of a-z, A-Z, 0-9, _, . only,
    //must not end with a . or _, and cannot contain several consecutive . or _
    private static final String VALID_STATISTIC_KEY_REGEX = PRE_PREVENT_DUPLICATE_ALLOWED_CHARACTERS + "external\\.integration\\.[a-zA-Z0-9\\.\\_]{3,15}+"
                                                            + POST_PREVENT_DUPLICATE_ALLOWED_CHARACTERS;

    public boolean supports(final Class<?> clazz)
    {
        return ExternalStatistic.class.equals(clazz);
    }

    @Override
    public void validate(final Object target, final Errors errors)
    {
        // The cast relies on callers honouring supports; any other type throws ClassCastException
        // and records no error.
        final ExternalStatistic externalStatistic = (ExternalStatistic) target;
        validateProductKey(externalStatistic.getProduct(), errors);
        validateStatisticKey(externalStatistic.getStatisticKey(), errors);
        validateStatisticValue(externalStatistic.getStatisticValue(), errors);
    }

    private void validateStatisticValue(final String statisticValue, final Errors errors)
    {
        // Null and empty strings get the same rejection. The message text is passed in the
        // error-code slot of rejectValue.
        if (Strings.isNullOrEmpty(statisticValue))
        {
            errors.rejectValue("statisticValue", "The statistic value cannot be empty");
        }
        else
        {
            try
            {
                // The parse only serves as a check and the tree is thrown away: '{"a":1}' passes,
                // while '{a:1' throws and is rejected.
                new ObjectMapper().readTree(statisticValue);
            }
            catch (IOException e)
            {
                errors.rejectValue("statisticValue", "Has invalid JSON");
            }
        }
    }

    private void validateStatisticKey(final String statisticKey, final Errors errors)
    {
        if (Strings.isNullOrEmpty(statisticKey))
        {
            errors.rejectValue("statisticKey", "The statistic key cannot be empty");
        }
        else
        {
            final Pattern expression = Pattern.compile(VALID_STATISTIC_KEY_REGEX);
            // matches() needs the whole key to fit. 'external.integration.abc' passes, but
            // 'external.integration.ab' (a two-character suffix) and 'x.external.integration.abc'
            // fail.
            if (!expression.matcher(statisticKey).matches())
            {
                errors.rejectValue("statisticKey", "The statistic key values does not conform to the defined standard");
            }
        }
    }

    private void validateProductKey(final String product, final Errors errors)
    {
        if (Strings.isNullOrEmpty(product))
        {
            errors.rejectValue("product", "The product name cannot be empty");
        }
        else
        {
            // The product gets the same full-match test, with a body of 3 to 30 characters: 'ab'
            // fails and 'my.product' passes.
            final Pattern expression = Pattern.compile(VALID_PRODUCT_KEY_REGEX);
            if (!expression.matcher(product).matches())
            {
                errors.rejectValue("product", "The product key does not conform to the defined standard");
            }
        }
    }
}
