/*
 * Builds, as one string, a two-column DynTable XML document that lists the provinces of a country
 * code taken from the country/province utility. Each province name fills both the hidden ID column
 * and the visible name column.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.util.CountryProvinceUtil;
import com.belbeno.xml.XmlTreeWalker;

import java.util.List;

public class ProvinceSynopsisExporter
{
  public String export(String id,
                       String countryCode)
  {
    // Built by string concatenation and returned instead of being written to a stream.
    String content = "";

    content += "<DynTable>";

    content += "<MetaData cols=\"2\" id=\"";
    content += XmlTreeWalker.convertToXmlEntities(id);
    content += "\">";

    content += "<Column name=\"State ID\" type=\"istring\" hidden=\"true\"/>";
    content += "<Column name=\"State Name\" type=\"istring\"/>";

    content += "</MetaData>";

    content += "<Data>";

    List<String> provinces = CountryProvinceUtil.getProvinceList(countryCode);

    content += writeStates(provinces);

    content += "</Data>";
    content += "</DynTable>";

    return content;
  }

  /**
   * Each row starts on a new line and repeats the province name in both cells, so the ID and the
   * display name are identical.
   */
  private String writeStates(List<String> provinces)
  {
    String content = "";

    for (String province : provinces)
    {
      content += "\n<tr>";
      content += "<td>";
      content += province;
      content += "</td><td>";
      content += province;
      content += "</td>";
      content += "</tr>";
    }

    return content;
  }
}
