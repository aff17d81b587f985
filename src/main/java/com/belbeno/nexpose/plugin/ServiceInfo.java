/*
 * Describes one network service: its name, title, description, a list of well-known ports and a
 * list of security issues. An instance is built either from a bare name or by parsing an XML
 * stream whose root carries a name attribute and whose child elements supply the title,
 * description, ports and issues. Equality and hashing go by service name alone, so two instances
 * with the same name but different ports count as equal. A main method loads one file named on the
 * command line and prints what was parsed.
 */
package com.belbeno.nexpose.plugin;

import com.belbeno.net.IPPacket;
import com.belbeno.xml.XmlDocumentBuilder;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceInfo implements Serializable {
  private static final long serialVersionUID = -8152925163210077328L;

  /**
   * One port the service normally uses; the protocol byte is the number found by getPortID, or -1
   * when the protocol name had no match.
   */
  public static class WellKnownPort implements Serializable {
    private static final long serialVersionUID = 8730811870244174972L;
    
    private String m_desc;
    private int m_port;
    private byte m_proto;
    
    public WellKnownPort(int port, byte proto, String desc) {
      m_port = port;
      m_proto = proto;
      m_desc = desc;
    }
    
    public String getDescription() {
      return m_desc;
    }
    
    public int getPort() {
      return m_port;
    }
    
    public byte getProtocol() {
      return m_proto;
    }
  }
  
  public static class SecurityIssue implements Serializable {
    private static final long serialVersionUID = 3709555184492579374L;
    
    private String m_title;
    private String m_desc;
    
    public SecurityIssue(String title, String desc) {
      m_title = title;
      m_desc = desc;
    }
    
    public String getTitle() {
      return m_title;
    }
    
    public String getDescription() {
      return m_desc;
    }
  }
  
  protected String m_title;
  protected String m_desc;

  /**
   * Both lists keep insertion order, which for parsed files is document order; the initial
   * capacities are only sizing hints.
   */
  protected List<WellKnownPort> m_wkps;
  protected List<SecurityIssue> m_secIssues;

  protected String m_svcName;
  
  /**
   * The name is trimmed before it is stored, so "  ftp " becomes "ftp", and a name that is blank
   * after trimming is rejected.
   */
  public ServiceInfo(String svcName) {
    m_secIssues = new ArrayList<SecurityIssue>(5);
    m_wkps = new ArrayList<WellKnownPort>(10);
    if (svcName == null) {
      throw new IllegalArgumentException("svcName cannot be null");
    }
    svcName = svcName.trim();
    if (svcName.length() == 0) {
      throw new IllegalArgumentException("svcName cannot be empty");
    }
    m_svcName = svcName;
  }
  
  /**
   * The lists must exist before initFromXmlDocument runs because it appends to them; IOException
   * and SAXException from loadXmlFile propagate unchanged.
   */
  public ServiceInfo(InputStream ais) throws IOException, SAXException {
    m_secIssues = new ArrayList<SecurityIssue>(5);
    m_wkps = new ArrayList<WellKnownPort>(10);
    
    Document xmlDoc = loadXmlFile(ais);
    initFromXmlDocument(xmlDoc);
  }
  
  public String getServiceName() {
    return m_svcName;
  }
  
  /**
   * Unlike the name constructor this rejects only null and neither trims nor refuses an empty
   * string, so a parsed file without a name attribute gets the empty name, since DOM getAttribute
   * returns an empty string for an absent attribute.
   */
  public void setServiceName(String svcName) {
    if (svcName == null) {
      throw new IllegalArgumentException("svcName cannot be null");
    }
    m_svcName = svcName;
  }
  
  public String getTitle() {
    return m_title;
  }
  
  public void setTitle(String title) {
    m_title = title;
  }
  
  public String getDescription() {
    return m_desc;
  }
  
  public void setDescription(String desc) {
    m_desc = desc;
  }
  
  public void addWellKnownPort(WellKnownPort wkp) {
    m_wkps.add(wkp);
  }
  
  /**
   * Returns the list's own iterator, so its remove() deletes from this service, and adding a port
   * during iteration makes the iterator throw on its next step.
   */
  public Iterator<WellKnownPort> getWellKnownPorts() {
    return m_wkps.iterator();
  }
  
  public void addSecurityIssue(SecurityIssue iss) {
    m_secIssues.add(iss);
  }
  
  public Iterator<SecurityIssue> getSecurityIssues() {
    return m_secIssues.iterator();
  }
  
  private static Document loadXmlFile(InputStream ais) throws IOException, SAXException {
    return XmlDocumentBuilder.createXmlDocument(ais, false);
  }
  
  private void initFromXmlDocument(Document xmlDoc) {
    Element svcRoot = xmlDoc.getDocumentElement();
    setServiceName(svcRoot.getAttribute("name"));
    
    NodeList secIssElements, wkpElements;
    Element secIssNode, wkpNode;
    NodeList svcChildren = svcRoot.getChildNodes();
    int i;
    // Only direct children of the root are examined; text and comment nodes are skipped, and a
    // repeated title or description overwrites the earlier one.
    for (i = 0; i < svcChildren.getLength(); i++) {
      Node currChild = svcChildren.item(i);
      if (!(currChild instanceof Element)) {
        continue;
      }
      Element currChildElem = (Element) currChild;
      
      if (currChildElem.getTagName().equals("title")) {
        setTitle(XmlTreeWalker.getElementData(currChildElem));
      } else if (currChildElem.getTagName().equals("description")) {
        setDescription(XmlTreeWalker.getElementData(currChildElem));
      } else if (currChildElem.getTagName().equals("SecurityIssues")) {
        // getElementsByTagName searches all descendants, so securityIssue elements nested deeper
        // inside SecurityIssues are collected too.
        secIssElements = currChildElem.getElementsByTagName("securityIssue");
        int nElemCount = secIssElements.getLength();
        for (int n = 0; n < nElemCount; n++) {
          secIssNode = (Element) secIssElements.item(n);
          addSecurityIssue(new SecurityIssue(secIssNode.getAttribute("title"),
              XmlTreeWalker.getElementData(secIssNode)));
        }
      } else if (currChildElem.getTagName().equals("WellKnownPorts")) {
        wkpElements = currChildElem.getElementsByTagName("wellKnownPort");
        int nElemCount = wkpElements.getLength();
        byte proto;
        for (int n = 0; n < nElemCount; n++) {
          wkpNode = (Element) wkpElements.item(n);
          // A missing or non-numeric port attribute makes parseInt throw NumberFormatException,
          // which escapes the constructor, while an unknown protocol name does not stop parsing
          // and yields protocol -1.
          String protocol = wkpNode.getAttribute("proto");
          String port = wkpNode.getAttribute("port");
          proto = getPortID(protocol);
          WellKnownPort wkp = new ServiceInfo.WellKnownPort(Integer
              .parseInt(port), proto, XmlTreeWalker
              .getElementData(wkpNode));
          addWellKnownPort(wkp);
        }
      } else if (currChildElem.getTagName().equals("References")) {
      }
    }
  }
  
  // Looks up the protocol number from the matching IPPROTO_* constant of IPPacket.
  protected static byte getPortID(String protocolName) {
    // Example: "tcp" is upper-cased and looked up as the field IPPROTO_TCP read with a null
    // instance; if no such field exists or it cannot be accessed, the stack trace is printed and
    // -1 is returned.
    byte id = -1;
    try {
      Field idView = IPPacket.class.getDeclaredField("IPPROTO_"
          + protocolName.toUpperCase());
      id = idView.getByte(null);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return id;
  }
  
  /**
   * Uses the service name only, matching equals.
   */
  @Override
  public int hashCode() {
    return m_svcName.hashCode();
  }
  
  @Override
  public boolean equals(Object other) {
    // A subclass instance equals a plain ServiceInfo when the names match, because instanceof is
    // used rather than a class comparison.
    if (!(other instanceof ServiceInfo)) {
      return false;
    }
    return m_svcName.equals(((ServiceInfo) other).m_svcName);
  }
  
  /**
   * Expects the path of a service XML file as the first argument; any error, including a missing
   * argument, is caught and its stack trace printed.
   */
  public static void main(String[] args) {
    FileInputStream fis = null;
    try {
      File sgFile = new File(args[0]);
      fis = new FileInputStream(sgFile);
      ServiceInfo svcInfo = new ServiceInfo(fis);

      System.out.println("Service: " + svcInfo.getServiceName());
      System.out.println("Title: " + svcInfo.getTitle());
      System.out.println("Description: " + svcInfo.getDescription());
      System.out.println("Well known ports:");
      Iterator<ServiceInfo.WellKnownPort> itWkp = svcInfo.getWellKnownPorts();
      while (itWkp.hasNext()) {
        ServiceInfo.WellKnownPort wkp = itWkp.next();
        System.out.println("\t" + wkp.getPort() + "/" + wkp.getProtocol() +
                           ": " + wkp.getDescription());
      }

      System.out.println("Security issues:");
      Iterator<ServiceInfo.SecurityIssue> itSecIs = svcInfo.getSecurityIssues();
      while (itSecIs.hasNext()) {
        ServiceInfo.SecurityIssue currIs = itSecIs.next();
        System.out.println("\t" + currIs.getTitle());
        System.out.println("\t" + currIs.getDescription());
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (Exception ex) {
          // close quietly.
        }
      }
    }
  }
}
