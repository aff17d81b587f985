/*
 * Validates a report template submission. Name, description and type are checked for every
 * template, and the type then picks extra checks: an uploaded .jar file for JASPER, display
 * options, sections and cover-page rules for DOCUMENT, and a field list for DATA. Errors are
 * recorded against field paths as message codes, so several problems can be reported in one pass.
 * Only a null target stops with an exception.
 */
package com.belbeno.nexpose.nsc.controller.validation;

import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO;
import com.belbeno.nexpose.report.ReportTemplateType;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

/**
 * This class is responsible for validating a {@link ReportTemplateDTO} instance
 */
public class ReportTemplateDTOValidator implements Validator
{
    /**
     * These are the message codes handed to Errors. The length code is given the limit 250 as its
     * argument.
     */
    private static final String TEMPLATE_NAME_LENGTH_EXCEEDED_CODE = "report.template.name.length.exceeded";
    private static final String TEMPLATE_NAME_REQUIRED_CODE        = "report.template.name.required";
    private static final String TEMPLATE_DESCRIPTION_REQUIRED_CODE = "report.template.description.required";
    private static final String TEMPLATE_TYPE_INVALID_CODE         = "report.template.type.invalid";
    private static final String TEMPLATE_FILE_MISSING_CODE         = "report.template.upload.file.missing";
    private static final String TEMPLATE_FILE_INVALID_CODE         = "report.template.upload.file.invalid";
    private static final String ASSET_DISPLAY_PREFERENCE_CODE      = "report.template.asset.preferences.invalid";
    private static final String TECHNICAL_DETAILS_CODE             = "report.template.technical.details.invalid";
    private static final String SECTIONS_EMPTY_CODE                = "report.template.sections.empty";
    private static final String FIELDS_EMPTY_CODE                  = "report.template.fields.empty";
    private static final String COVER_PAGE_LOGO_INVALID_CODE       = "report.template.cover.page.logo.invalid";
    private static final String COVER_PAGE_EMPTY_CODE              = "report.template.cover.page.empty";

    /**
     * Errors resolves these field paths against the target; the logo path reaches into the
     * cover-page settings.
     */
    private static final String NAME                     = "name";
    private static final String DESCRIPTION              = "description";
    private static final String TYPE                     = "type";
    private static final String FILE                     = "file";
    private static final String ASSET_PREFERENCE         = "assetDisplayPreference";
    private static final String TECHNICAL_DETAILS        = "technicalDetails";
    private static final String SECTIONS                 = "sections";
    private static final String FIELDS                   = "fields";
    private static final String COVER_PAGE_LOGO          = "coverPageSettings.logo";
    private static final String COVER_PAGE_SETTINGS      = "coverPageSettings";

    /*
     * @see org.springframework.validation.Validator#supports(java.lang.Class)
     */
    @Override
    public boolean supports(final Class<?> clazz)
    {
        // isAssignableFrom also accepts subclasses of the DTO.
        return ReportTemplateDTO.class.isAssignableFrom(clazz);
    }

    /*
     * @see org.springframework.validation.Validator#validate(java.lang.Object, org.springframework.validation.Errors)
     */
    @Override
    public void validate(final Object target, final Errors errors)
    {
        if (target == null)
        {
            throw new IllegalArgumentException("The report template configuration must not be null");
        }

        final ReportTemplateDTO configuration = (ReportTemplateDTO) target;

        // A blank or whitespace-only name gets only the required code. The length test below runs
        // on the raw value, so a 251-character name gets the length code instead.
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, NAME, TEMPLATE_NAME_REQUIRED_CODE);
        if (null != configuration.getName() && configuration.getName().length() > 250)
        {
            errors.rejectValue(NAME, TEMPLATE_NAME_LENGTH_EXCEEDED_CODE, new Object[] { 250 }, null);
        }
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, DESCRIPTION, TEMPLATE_DESCRIPTION_REQUIRED_CODE);
        // rejectIfEmpty rejects a null type. Any set type passes, and types other than the three
        // below get no further checks.
        ValidationUtils.rejectIfEmpty(errors, TYPE, TEMPLATE_TYPE_INVALID_CODE);

        if (ReportTemplateType.JASPER == configuration.getType())
        {
            if (null == configuration.getFile() || configuration.getFile().isEmpty())
            {
                errors.rejectValue(FILE, TEMPLATE_FILE_MISSING_CODE);
            }
            else
            {
                // The suffix test is case-sensitive: 'report.jar' passes, while 'report.JAR' and
                // 'report.zip' are rejected.
                if (!configuration.getFile().getOriginalFilename().endsWith(".jar"))
                {
                    errors.rejectValue(FILE, TEMPLATE_FILE_INVALID_CODE);
                }
            }
        }
        else if (ReportTemplateType.DOCUMENT == configuration.getType())
        {
            ValidationUtils.rejectIfEmpty(errors, ASSET_PREFERENCE, ASSET_DISPLAY_PREFERENCE_CODE);
            ValidationUtils.rejectIfEmpty(errors, TECHNICAL_DETAILS, TECHNICAL_DETAILS_CODE);
            // rejectIfEmpty only catches a null collection, because an empty collection's string
            // form '[]' is not empty. The explicit isEmpty test below covers that case, so each
            // state gets exactly one rejection.
            ValidationUtils.rejectIfEmpty(errors, SECTIONS, SECTIONS_EMPTY_CODE);
            if (null != configuration.getSections() && configuration.getSections().isEmpty())
            {
                errors.rejectValue(SECTIONS, SECTIONS_EMPTY_CODE);
            }

            // The cover-page settings are read without a null check, so DOCUMENT templates must
            // carry them. A null or empty logo is allowed.
            final String logo = configuration.getCoverPageSettings().getLogo();
            if (null != logo && !logo.isEmpty())
            {
                // the logo must start with the prefix and contain more than just the prefix
                if (!logo.startsWith("image:") || logo.equals("image:"))
                {
                    errors.rejectValue(COVER_PAGE_LOGO, COVER_PAGE_LOGO_INVALID_CODE);
                }
            }
            // A template that lists the 'CoverPage' section must also supply non-empty cover-page
            // settings.
            if (null != configuration.getSections() && configuration.getSections().contains("CoverPage")
                && configuration.getCoverPageSettings().isEmpty())
            {
                errors.rejectValue(COVER_PAGE_SETTINGS, COVER_PAGE_EMPTY_CODE);
            }
        }
        else if (ReportTemplateType.DATA == configuration.getType())
        {
            ValidationUtils.rejectIfEmpty(errors, FIELDS, FIELDS_EMPTY_CODE);
            // Fields use the same split as sections: rejectIfEmpty catches null, and this test
            // catches an empty collection.
            if (null != configuration.getFields() && configuration.getFields().isEmpty())
            {
                errors.rejectValue(FIELDS, FIELDS_EMPTY_CODE);
            }
        }
    }
}
