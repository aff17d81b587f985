package com.belbeno.nexpose.nsc.controller.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO;
import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO.AssetDisplayPreference;
import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO.CoverPageSettings;
import com.belbeno.nexpose.nsc.controller.dto.ReportTemplateDTO.TechnicalDetailsLevel;
import com.belbeno.nexpose.report.ReportAttribute;
import com.belbeno.nexpose.report.ReportTemplateType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;

/**
 * A report template posted from the template editor, checked before it is saved: a document needs
 * sections and valid cover page settings, a data export needs fields.
 */
class ReportTemplateDTOValidatorTest
{
    private static List<String> errors(ReportTemplateDTO template)
    {
        BeanPropertyBindingResult result = new BeanPropertyBindingResult(template, "ReportTemplateConfiguration");
        new ReportTemplateDTOValidator().validate(template, result);
        List<String> errors = new ArrayList<>();
        for (FieldError error : result.getFieldErrors())
            errors.add(error.getField() + " " + error.getCode());
        return errors;
    }

    private static ReportTemplateDTO document(List<String> sections, String logo, String title)
    {
        ReportTemplateDTO template = new ReportTemplateDTO();
        template.setName("Quarterly audit");
        template.setDescription("For the board");
        template.setType(ReportTemplateType.DOCUMENT);
        template.setAssetDisplayPreference(AssetDisplayPreference.DISPLAY_ASSET_NAME_AND_IP);
        template.setTechnicalDetails(TechnicalDetailsLevel.LOW_DETAIL);
        template.setSections(sections);
        CoverPageSettings cover = new CoverPageSettings();
        cover.setLogo(logo);
        cover.setTitle(title);
        template.setCoverPageSettings(cover);
        return template;
    }

    @Test
    void acceptsCompleteDocumentAndDataTemplates()
    {
        assertEquals(List.of(), errors(document(List.of("CoverPage", "ExecutiveSummary"), "image:logo.png", "Audit")));
        ReportTemplateDTO data = new ReportTemplateDTO();
        data.setName("Asset export");
        data.setDescription("CSV");
        data.setType(ReportTemplateType.DATA);
        data.setFields(List.of(ReportAttribute.values()[0]));
        assertEquals(List.of(), errors(data));
    }

    @Test
    void rejectsEachMissingOrBadPart()
    {
        ReportTemplateDTO document = document(List.of("CoverPage"), "image:", null);
        document.setName("x".repeat(251));
        document.setDescription("  ");
        document.setTechnicalDetails(null);
        assertEquals(List.of("name report.template.name.length.exceeded", "description report.template.description.required",
            "technicalDetails report.template.technical.details.invalid",
            "coverPageSettings.logo report.template.cover.page.logo.invalid"), errors(document));

        assertEquals(List.of("sections report.template.sections.empty", "coverPageSettings.logo report.template.cover.page.logo.invalid"),
            errors(document(List.of(), "logo.png", "Audit")));
        assertEquals(List.of("coverPageSettings report.template.cover.page.empty"), errors(document(List.of("CoverPage"), null, "")));

        ReportTemplateDTO data = new ReportTemplateDTO();
        data.setName("Asset export");
        data.setDescription("CSV");
        data.setType(ReportTemplateType.DATA);
        data.setFields(List.of());
        assertEquals(List.of("fields report.template.fields.empty"), errors(data));
        data.setFields(null);
        assertEquals(List.of("fields report.template.fields.empty"), errors(data));

        ReportTemplateDTO noType = new ReportTemplateDTO();
        assertEquals(List.of("name report.template.name.required", "description report.template.description.required",
            "type report.template.type.invalid"), errors(noType));
    }
}
