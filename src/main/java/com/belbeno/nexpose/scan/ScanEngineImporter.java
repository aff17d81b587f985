package com.belbeno.nexpose.scan;

import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Configures a scan engine using XML produced from an exported ScanEngine
 */
public class ScanEngineImporter extends SAXReflectImporter {
   /**
    * Engine being filled by the element handlers; reset replaces it with a fresh instance.
    */
   protected ScanEngine m_engine;

   /**
    * @see com.belbeno.xml.SAXReflectImporter#reset()
    */
   @Override
   public void reset() {
      // A new engine per import keeps values from an earlier document out of this one.
      m_engine = new ScanEngine();
   }

   /**
    * Get the scan engine.
    *
    * @return Scan engine.
    */
   public ScanEngine getScanEngine() {
      return m_engine;
   }

   /**
    * Reads only id, name, address and port; the exporter's hosted, status and isEpSec attributes
    * are not read here.
    */
   public void start_ScanEngine(Attributes atts) throws SAXException {
      String strValue;

      // Engine id (don't report missing)
      strValue = atts.getValue("id");
      // Missing or empty id gives -1; a non-numeric id is reported with the parser location.
      if (strValue == null || strValue.length() == 0) {
         m_engine.setID(-1);
      } else {
         try {
            m_engine.setID(Integer.parseInt(strValue));
         } catch (NumberFormatException e) {
            throw new SAXParseException("Invalid engine ID: " + strValue, m_locator);
         }
      }

      // Engine name
      strValue = atts.getValue("name");
      if (strValue == null || strValue.length() == 0) {
         throw new SAXParseException("Engine name must be specified.", m_locator);
      }
      m_engine.setName(strValue);

      // Engine address
      strValue = atts.getValue("address");
      if (strValue == null || strValue.length() == 0) {
         throw new SAXParseException("Engine address must be specified.", m_locator);
      }
      m_engine.setAddress(strValue);

      // Engine port (don't require)
      strValue = atts.getValue("port");
      // When port is absent or empty the engine keeps its own default port.
      if (strValue != null && strValue.length() != 0) {
         try {
            m_engine.setPort(Integer.parseInt(strValue));
         } catch (NumberFormatException e) {
            throw new SAXParseException("Invalid engine port: " + strValue, m_locator);
         }
      }
   }

   /**
    * Handle start of the Sites collection.
    *
    * @param atts Input attributes.
    */
   public void start_Sites(Attributes atts) throws SAXException {
   }

   /**
    * Handle start of Site in Sites collection.
    *
    * @param atts Input attributes.
    */
   public void start_site(Attributes atts) throws SAXException {
      String strValue;

      strValue = atts.getValue("id");
      if (strValue == null || strValue.length() == 0) {
         throw new SAXParseException("Invalid site id: " + strValue, m_locator);
      }
      // A non-numeric id raises NumberFormatException here, not a SAXParseException; the sitetype
      // attribute is not read.
      int siteId = Integer.parseInt(strValue);
      m_engine.addSite(siteId);
   }

   private boolean isEnabled(Attributes atts) {
      // Only the exact string "1" counts as enabled; absent or any other value is false.
      String value = atts.getValue("enabled");
      if (value != null && value.equals("1"))
         return true;
      return false;
   }
}
