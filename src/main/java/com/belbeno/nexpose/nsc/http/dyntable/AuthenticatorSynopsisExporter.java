package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;

/**
 * Exports a list of available authenticators.
 *
 */

public class AuthenticatorSynopsisExporter
{
    public AuthenticatorSynopsisExporter() {}

	/**
	 * Exports a list of available authenticators in a DynTable.
	 * 
	 * @param id The id of the DynTable.
	 * @return DynTable for displaying the list of available authenticators.
	 * @throws IOException
	 */
	public String export(String id)
        throws IOException
    {
        // Build the XML .
        String xml = "";

        // Builds the whole table as one string. cols must equal the four Column elements, and each
        // row writes four cells in the same order.
        xml += "<DynTable>";
        xml += "<MetaData cols=\"4\" id=\""
                + XmlTreeWalker.convertToXmlEntities(id) + "\">";
        xml += "<Column name=\"Authenticator ID\" type=\"number\" hidden=\"true\"/>";
        xml += "<Column name=\"External\" type=\"number\" hidden=\"true\"/>";
        xml += "<Column name=\"Authenticator\" type=\"istring\"/>";
        xml += "<Column name=\"Authentication Module\" type=\"istring\"/>";
        xml += "</MetaData>";
        xml += "<Data>";

        // Authenticators are read from the repository on every call.
        for (AuthenticationSource auth : NexsharedAvoidUsingMeBeanProvider
            .getAuthenticatorRepository().getAuthenticators()) {
            // Append the authenticator.
            xml += "\n<tr>";
            xml += "<td>";
            xml += Integer.toString(auth.getID().getID());
            xml += "</td><td>";
            // The External flag is written as 1 or 0 to suit its number column.
            xml += (auth.isExternalAuthenticator()) ? "1" : "0";
            xml += "</td><td>";
            xml += XmlTreeWalker.convertToXmlEntities(auth.getAuthenticatorName());
            xml += "</td><td>";
            xml += XmlTreeWalker.convertToXmlEntities(auth.getAuthenticatorType());
            xml += "</td>";
            xml += "</tr>";
        }

        xml += "</Data>";
        xml += "</DynTable>";
        return xml;
    }
}
