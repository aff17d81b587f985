package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.util.CountryProvinceUtil;
import com.belbeno.xml.XmlTreeWalker;

/**
 * Exports a list of available countries.
 *
 */

public class CountrySynopsisExporter
{
    public CountrySynopsisExporter() {}

	/**
	 * Exports a list of available countries in a DynTable.
	 * 
	 * @param id The id of the DynTable.
	 * @return DynTable for displaying the list of available countries.
	 */
	public String export(String id)
    {
        // Build the XML .
        String xml = "";

        xml += "<DynTable>";
        // cols must match the two Column elements.
        xml += "<MetaData cols=\"2\" id=\""
                + XmlTreeWalker.convertToXmlEntities(id)
                + "\">";
        xml += "<Column name=\"Country ID\" type=\"istring\" hidden=\"true\"/>";
        xml += "<Column name=\"Country Name\" type=\"istring\"/>";
        xml += "</MetaData>";
        xml += "<Data>";

        for (String country : CountryProvinceUtil.getCountryList()) {
            // Append the country.
            xml += "\n<tr>";
            xml += "<td>";
            // The country string serves as both the hidden ID and the visible name.
            xml += country;
            xml += "</td><td>";
            xml += country;
            xml += "</td>";
            xml += "</tr>";
        }

        xml += "</Data>";
        xml += "</DynTable>";
        return xml;
    }
}
