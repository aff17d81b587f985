/*
 * Writes the release-notes notice from the OEM configuration into the page for signed-in users.
 * Depending on the configured text and URL, it writes nothing, plain escaped text, or a link that
 * opens in a new window.
 */
package com.belbeno.nexpose.nsc.http.tags.handlers;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BaseTagHandler;
import com.belbeno.nexpose.nsc.http.tags.Tag;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminHandler extends BaseTagHandler {

    public void tag_newsItemsMessage(Tag tag, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Anonymous visitors get no output, because the method returns before it obtains the
        // response writer.
        if (!SecurityContextHolderFacade.isAuthenticated()) {
            return;
        }

        String releaseNotesLinkText = NSC.getOEMConfig().getReleaseNotesLinkText();
        String releaseNotesURL = NSC.getOEMConfig().getReleaseNotesURL();

        Writer out = response.getWriter();

        // An empty link text suppresses all output, even when a URL is configured.
        if (!releaseNotesLinkText.isEmpty()) {
            // With text set but an empty URL, only the escaped text is written, with no anchor
            // around it.
            if (releaseNotesURL.isEmpty()) {
                writeEscaped(out, releaseNotesLinkText);
            } else {
                out.write("<a href=\"" + releaseNotesURL + "\" target=\"_blank\">");
                writeEscaped(out, releaseNotesLinkText);
                out.write("</a>\n");
            }
        }
    }
}
