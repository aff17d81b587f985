/*
 * Checks a target address list by passing it to ScanTargetUtils.buildScanTargets, which fills a
 * side list with the lines it cannot use. The built targets are not kept; only that side list
 * matters here. When it is not empty, the field named by targetType is rejected with the bad
 * entries joined into one message argument. The two-argument validate uses "includedTargets", and
 * SiteConfigurationValidator calls the three-argument form for both included and excluded targets.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.lang.Pair;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanTargetsResource;
import com.belbeno.nexpose.scan.ScanTargetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ScanTargetsResourceValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return ScanTargetsResource.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        validate(o, errors, "includedTargets");
    }

    public void validate(Object o, Errors errors, String targetType) {
        final ScanTargetsResource scanTargets = (ScanTargetsResource) Objects.requireNonNull(o, "The scan targets resource must not be null");
        final List<Pair<Integer, String>> invalidTargetLines = new ArrayList<>();
        ScanTargetUtils.buildScanTargets(scanTargets.getAddresses(), invalidTargetLines, true);

        // Nothing is recorded when every line was accepted.
        if (!invalidTargetLines.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final Pair<Integer, String> invalidTargetLine : invalidTargetLines) {
                // Entries are appended with no separator, so two bad lines end up as one
                // continuous string.
                sb.append(invalidTargetLine.getB());
            }
            if (targetType.equalsIgnoreCase("includedTargets")) {
                // The error code is built from the field name, for example
                // "scan-target.errorcode.excludedTargets.invalid" for excluded targets.
                errors.rejectValue(targetType, "scan-target.errorcode." + targetType + ".invalid", new String[]{sb.toString()}, "");
            } else {
                errors.rejectValue(targetType, "scan-target.errorcode." + targetType + ".invalid", new String[]{sb.toString()}, "");
            }
        }
    }
}
