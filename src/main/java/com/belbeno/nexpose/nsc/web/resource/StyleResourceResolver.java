/*
 * Rewrites requests under style/ to the first copy of the stylesheet that exists on disk beneath
 * the web root's style directory. It checks the vendor folder first, then the lowercased edition
 * folder, then default, and passes the rewritten path to the normal PathResourceResolver lookup.
 * Requests outside style/, or with no matching file, pass through unchanged.
 */
package com.belbeno.nexpose.nsc.web.resource;

import com.belbeno.contracts.Contracts;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.oem.OEMConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

public class StyleResourceResolver extends PathResourceResolver
{
    private Path m_webRoot;

    public StyleResourceResolver(Path webRoot)
    {
        m_webRoot = Contracts.nonNullValue(webRoot, "web root");
    }

    @Override
    protected Resource resolveResourceInternal(final HttpServletRequest request, String requestPath, final List<? extends Resource> locations, final ResourceResolverChain chain)
    {
        String path = requestPath;
        if (requestPath.startsWith("style/") || requestPath.startsWith("/style/"))
        {
            // Strips the prefix: both "style/css/a.css" and "/style/css/a.css" become "css/a.css",
            // because the first "style/" sits at index 0 or 1.
            path = requestPath.substring(requestPath.indexOf("style/") + "style/".length());

            // Prefer the vendor's style, then the edition's style, then the default style.
            OEMConfig oemConfig = NSC.getOEMConfig();
            Path resolvedCss = null;
            // Candidates are checked as real files under webRoot/style, for example
            // webRoot/style/default/css/a.css.
            Path cssRoot = m_webRoot.resolve("style");

            Path vendorCss = Paths.get(oemConfig.getVendorID(), path);
            if (cssRoot.resolve(vendorCss).toFile().exists())
            {
                resolvedCss = vendorCss;
            }
            else
            {
                // Edition folder names are the edition string in lower case.
                Path editionCss = Paths.get(((IFeatureSet) NSC.getFeatureSet()).getEdition().toLowerCase(), path);
                if (cssRoot.resolve(editionCss).toFile().exists())
                {
                    resolvedCss = editionCss;
                }
                else
                {
                    Path defaultCss = Paths.get("default", path);
                    if (cssRoot.resolve(defaultCss).toFile().exists())
                    {
                        resolvedCss = defaultCss;
                    }
                }
            }

            if (resolvedCss != null)
            {
                // path is reused to hold the original request path for the trace message.
                path = requestPath;
                // A match in the default folder, for example, turns the request into
                // style/default/css/a.css, built with the platform's path separator.
                requestPath = Paths.get("style").resolve(resolvedCss).toString();
                LoggerConstants.DEFAULT_LOGGER.trace("Resolved style resource. Original: {}, Resolved: {}.", path, requestPath);
            }
        }

        // When nothing matched, the original requestPath, prefix included, is resolved as usual.
        return super.resolveResourceInternal(request, requestPath, locations, chain);
    }
}
