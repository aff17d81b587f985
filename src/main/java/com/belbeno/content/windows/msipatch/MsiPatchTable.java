package com.belbeno.content.windows.msipatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The table of Windows Installer (MSI) patches of the content: the name (such as a knowledge base
 * article) of each patch code, read from msi-patches.xml, with one
 * {@code <Patch code="{...}" name="..."/>} element a patch. Content without the file has an empty
 * table.
 */
public class MsiPatchTable
{
   /** The file of the table in the content's configuration directory. */
   public static final String FILE_NAME = "msi-patches.xml";

   private final Map<String, String> m_patchNames;

   /**
    * @param file the table's file, or the configuration directory that holds it
    */
   public MsiPatchTable(File file) throws FileNotFoundException, XMLStreamException
   {
      File tableFile = file.isDirectory() ? new File(file, FILE_NAME) : file;
      Map<String, String> patchNames = new HashMap<>();
      if (tableFile.isFile())
      {
         try (InputStream in = new FileInputStream(tableFile))
         {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            while (reader.hasNext())
            {
               if (reader.next() == XMLStreamConstants.START_ELEMENT && "Patch".equals(reader.getLocalName()))
                  patchNames.put(reader.getAttributeValue(null, "code").toUpperCase(), reader.getAttributeValue(null, "name"));
            }
            reader.close();
         }
         catch (FileNotFoundException e)
         {
            throw e;
         }
         catch (IOException e)
         {
            throw new XMLStreamException("Cannot read " + tableFile + ".", e);
         }
      }
      m_patchNames = Collections.unmodifiableMap(patchNames);
   }

   /**
    * @return the name of the patch of the code (case aside), or null when the table lacks it.
    */
   public String getPatchName(String patchCode)
   {
      return m_patchNames.get(patchCode.toUpperCase());
   }
}
