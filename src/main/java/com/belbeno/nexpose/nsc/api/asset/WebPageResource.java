/*
 * Renders one page of a web application for the API as a read-only composed resource. Its path
 * appears in both summary and details views, while its response code and link type appear only in
 * the details view. The path is URL-decoded before output, and the link type is turned into a
 * localized label through the inherited localize helper.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.WebPage;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.mvc.locale.LocalizedMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * @see com.belbeno.model.asset.WebPage
 */
public class WebPageResource extends APIComposedResource<WebPage>
{
    public WebPageResource(WebPage webPage)
    {
        super(webPage);
    }

    @JsonProperty("path")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getPath()
    {
        String path = null;
        try
        {
            // Decoding as UTF-8 turns escapes back into characters, so a%20b and a+b both become
            // "a b". Only UnsupportedEncodingException is caught; in that case the raw stored path
            // is returned.
            path = URLDecoder.decode(m_object.getPath(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            path = m_object.getPath();
        }
        return path;
    }

    @JsonProperty("responseCode")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.V3)
    public int getResponseCode()
    {
        return m_object.getResponseCode();
    }

    @JsonProperty("linkType")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.V3)
    public LocalizedMessage getLinkType()
    {
        // A null link type skips the switch and yields null, since switching on a null enum would
        // throw NullPointerException.
        if (m_object.getLinkType() != null)
        {
            // Each listed constant maps to a message key asset.linkType.NAME.label, where NAME is
            // the constant in lower case, such as html_ref or soft_404. Any constant not listed
            // leaves the switch and also returns null.
            switch (m_object.getLinkType())
            {
                case SEED:
                    return localize("asset.linkType.seed.label");
                case HTML_REF:
                    return localize("asset.linkType.html_ref.label");
                case ROBOTS:
                    return localize("asset.linkType.robots.label");
                case JS_STRING:
                    return localize("asset.linkType.js_string.label");
                case QUERY_PARAM:
                    return localize("asset.linkType.query_param.label");
                case PDF:
                    return localize("asset.linkType.pdf.label");
                case CSS:
                    return localize("asset.linkType.css.label");
                case IMPLIED_DIR:
                    return localize("asset.linkType.implied_dir.label");
                case RSS:
                    return localize("asset.linkType.rss.label");
                case REDIRECTION:
                    return localize("asset.linkType.redirection.label");
                case SITEMAP:
                    return localize("asset.linkType.sitemap.label");
                case BACKUP:
                    return localize("asset.linkType.backup.label");
                case VCK_REWRITE:
                    return localize("asset.linkType.vck_rewrite.label");
                case NON_REF_GUESS:
                    return localize("asset.linkType.non_ref_guess.label");
                case SOFT_404:
                    return localize("asset.linkType.soft_404.label");
            }
        }

        return null;
    }
}
