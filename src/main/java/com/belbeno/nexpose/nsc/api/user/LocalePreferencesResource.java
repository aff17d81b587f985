/*
 * Carries a user's default locale and report locale and serializes each one, in the details view
 * only, as a read-only lowercase language tag.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Locale;

import org.springframework.hateoas.ResourceSupport;

public class LocalePreferencesResource extends ResourceSupport {
    private Locale m_defaultLocale;
    private Locale m_reportLocale;

    public LocalePreferencesResource(Locale defaultLocale, Locale reportLocale) {
        m_defaultLocale = defaultLocale;
        m_reportLocale = reportLocale;
    }

    @JsonProperty("default")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.V3)
    public String getLocaleDefault() {
        // toLanguageTag uses hyphens, so Locale.US becomes "en-US" and is lowered to "en-us". A
        // null locale serializes as null instead of raising an error; getLocaleReports applies the
        // same rule.
        return m_defaultLocale != null ? m_defaultLocale.toLanguageTag().toLowerCase() : null;
    }

    @JsonProperty("reports")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.V3)
    public String getLocaleReports() {
        return m_reportLocale != null ? m_reportLocale.toLanguageTag().toLowerCase() : null;
    }
}
