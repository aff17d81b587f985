/*
 * Builds one ReportTemplate from parsed XML. The start_ and data_ handlers, named after the
 * elements they handle, fill a template, a descriptor and the section config that is currently
 * open. endElement moves each finished section into the template. After parsing, getReportTemplate
 * attaches the descriptor and returns the template; reset prepares the importer for another
 * document.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.xml.SAXReflectImporter;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ReportTemplateImporter extends SAXReflectImporter
{
  private ReportTemplate m_rt = new ReportTemplate();
  private ReportTemplateDescriptor m_rtd = new ReportTemplateDescriptor();
  private ReportSectionConfig m_rsc;
  String m_propName;

  @Override
  public void reset()
  {
    // The base state is reset first, then a fresh template and descriptor replace the ones from
    // the previous parse.
    super.reset();
    m_rt = new ReportTemplate();
    m_rtd = new ReportTemplateDescriptor();
  }

  public ReportTemplate getReportTemplate()
  {
    // The descriptor is added only on the first call and then set to null, so later calls return
    // the same template without adding it twice.
    if (m_rtd != null)
    {
      m_rt.addDescriptor(m_rtd);
      m_rtd = null;
    }
    return m_rt;
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    // A section joins the template only when its closing tag is seen, so the properties nested
    // inside it are set on it first; clearing m_rsc stops it from being added again.
    if (qName.equals("ReportSection"))
    {
      if (m_rsc != null)
      {
        m_rt.addReportSection(m_rsc);
        m_rsc = null;
      }
    }

    super.endElement(namespaceURI, localName, qName);
  }

  ////// ReportTemplate /////////////////////////////////////////////////

  // <ReportTemplate>
  //   <description>...</description>
  public final void start_ReportTemplate(Attributes attrs) throws SAXException
  {
    String id = attrs.getValue("id");
    if (id == null || id.length() == 0)
      throw new SAXParseException("ReportTemplate id must be specified", m_locator);
    // An id of "-1" maps to the new-template id; any other non-empty value is wrapped as it is.
    m_rt.setID("-1".equals(id) ? ReportTemplateID.NEW_TEMPLATE_ID : new ReportTemplateID(id));
    String name = attrs.getValue("name");
    if (name != null && name.length() != 0)
      m_rtd.setName(name);

    ReportTemplateType type = ReportTemplateType.typeForName(attrs.getValue("type"));
    if (type != null)
    {
      m_rt.setType(type);
    }
    else
    {
      m_rt.setType(ReportTemplateType.DOCUMENT);  // default to document
    }

    String deprecated = attrs.getValue("deprecated");
    // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" leave the
    // template not deprecated.
    if (deprecated != null && Boolean.valueOf(deprecated))
    {
      m_rt.setDeprecated(true);
    }
    else
    {
      m_rt.setDeprecated(false);
    }
  }

  public final void data_description(String desc) throws SAXException
  {
    // Only a description whose ancestor two levels up is ReportTemplate is kept, and it must be
    // non-empty; descriptions anywhere else are ignored.
    if ("ReportTemplate".equals(getAncestorName(2)))
    {
      if (desc == null || desc.length() == 0)
        throw new SAXParseException("ReportTemplate description must be specified", m_locator);
      m_rtd.setDescription(desc);
    }
  }

  ////// ReportTemplateProperty /////////////////////////////////////////////////

  // <property name="...">value</property> (<ReportSections> or <ReportSection> level)
  public final void start_property(Attributes attrs) throws SAXException
  {
    // The name is kept until data_property uses it, so each property value pairs with the name
    // from its own start tag.
    m_propName = attrs.getValue("name");
    if (m_propName == null || m_propName.length() == 0)
      throw new SAXParseException("ReportSection property name must be specified", m_locator);
  }

  public final void data_property(String value) throws SAXException
  {
    String parent = getAncestorName(2);

    // A property under ReportSections applies to the whole template, one under ReportSection goes
    // on the open section, and under any other parent the value is dropped.
    if ("ReportSections".equals(parent))
    {
      m_rt.addReportSectionProperty(m_propName, value);
    }
    else if ("ReportSection".equals(parent))
    {
      m_rsc.setProperty(m_propName, value);
    }

    m_propName = null;
  }

  ////// ReportSection //////////////////////////////////////////////////////////

  // <ReportSections>
  public final void start_ReportSections(Attributes attrs) throws SAXException
  {
  }

  // <ReportSection name="..."/>
  public final void start_ReportSection(Attributes attrs) throws SAXException
  {
    String name = attrs.getValue("name");
    try
    {
      // An unresolvable section name surfaces as ClassNotFoundException and is reported as a parse
      // error at the current locator.
      m_rsc = new ReportSectionConfig(name, new HashMap<String, String>());
    }
    catch (ClassNotFoundException e)
    {
      throw new SAXParseException("Invalid ReportSection name: " + name, m_locator);
    }
  }

  ////// ReportAttribute //////////////////////////////////////////////////////////

  // <ReportAttributes>
  public final void start_ReportAttributes(Attributes attrs) throws SAXException
  {
  }

  // <ReportAttribute name="..."/>
  public final void start_ReportAttribute(Attributes attrs) throws SAXException
  {
    String name = attrs.getValue("name");
    // An unknown attribute name fails the parse instead of being skipped.
    ReportAttribute ra = ReportAttribute.attributeForName(name);
    if (ra != null)
      m_rt.addAttribute(ra);
    else
      throw new SAXParseException("Invalid ReportAttribute name: " + name, m_locator);
  }

  ////// showDeviceNames //////////////////////////////////////////////////////////

  public final void start_showDeviceNames(Attributes attrs) throws SAXException
  {
    m_rt.setNodeNameEnabled(isEnabled(attrs));
  }

  private boolean isEnabled(Attributes attrs)
  {
    String val = attrs.getValue("enabled");
    // Only the exact string "1" enables the option; "true" or a missing attribute gives false.
    boolean enabled = (val != null && val.equals("1"));
    return enabled;
  }
}
