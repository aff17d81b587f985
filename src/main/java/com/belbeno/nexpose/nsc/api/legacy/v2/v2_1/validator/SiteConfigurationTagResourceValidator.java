/*
 * Rejects a site configuration tag that has no tag type. SiteConfigurationValidator runs it on
 * each tag under a nested path such as "tags[0]".
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationTagResource;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SiteConfigurationTagResourceValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return SiteConfigurationTagResource.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        final SiteConfigurationTagResource resource = (SiteConfigurationTagResource) Contracts.nonNullValue(o, "The site user resource cannot be null");
        if (resource.getTagType() == null) {
            // The field name is relative, so under the nested path the third tag's error is stored
            // as "tags[2].tagType".
            errors.rejectValue("tagType", "scan-config.errorcode.tags.invalid.tagtype", new String[]{resource.getTagType()}, "");
        }
    }
}
