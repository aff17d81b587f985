package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.xml.XmlTreeWalker;

/**
 * Exports Assigned Silo information for a user
 */
public class SiloSynopsisExporter
{

    /**
     * the export method for a given ID
     *
     * @return written data
     */
    public String export(final String tableName, final int uid, final UserService userService)
    {
        // The table is built as one string and returned, not streamed to a writer.
        String nsXML = "";

        // meta and column information
        nsXML = nsXML + "<DynTable>";
        nsXML = nsXML + "<MetaData cols=\"" + 1 + "\" id=\"";
        nsXML = nsXML + XmlTreeWalker.convertToXmlEntities(tableName);
        nsXML = nsXML + "\">";
        nsXML = nsXML + "<Column name=\"SiloID\" type=\"istring\" hidden=\"true\"/>";
        nsXML = nsXML + "</MetaData>";

        nsXML = nsXML + "<Data>";
        // A "none" row always comes first, so the table has at least one row even when the user
        // has access to no silo.
        nsXML = nsXML + "\n<tr>";
        nsXML = nsXML + "<td>";
        nsXML = nsXML + XmlTreeWalker.convertToXmlEntities("none");
        nsXML = nsXML + "</td>";
        nsXML = nsXML + "</tr>";

        // Adds one row per silo the user can access, in the order getSiloAccess returns them.
        for(SiloID siloID : userService.getSiloUser(new UserID(uid)).getSiloAccess())
        {
            nsXML = nsXML + handleNexposeSilo(siloID);
        }
        nsXML = nsXML + "</Data>";
        nsXML = nsXML + "</DynTable>";

        // End export method
        return nsXML;
    }

    /**
     * handle the nexposesilo data for the current ID
     *
     * @return the transaction nexposesilo data
     */
    private String handleNexposeSilo(final SiloID siloID)
    {
        String nsXML = "";
        nsXML = nsXML + "\n<tr>";
        nsXML = nsXML + "<td>";
        // The silo ID's toString text is entity-escaped before it goes into the cell.
        nsXML = nsXML + XmlTreeWalker.convertToXmlEntities(siloID.toString());
        nsXML = nsXML + "</td>";
        nsXML = nsXML + "</tr>";

        return nsXML;
    }
}
