package com.belbeno.recog.provider;

import com.belbeno.log.LoggerConstants;
import com.belbeno.recog.RecogMatcher;
import com.belbeno.recog.RecogMatchers;
import com.belbeno.recog.RecogType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads fingerprints of one type from the XML files in a directory. Each file holds a
 * fingerprints element whose matches attribute names the kind of text, with fingerprint elements:
 * a pattern attribute (flags REG_ICASE, REG_MULTILINE and REG_DOT_NEWLINE are known), a description
 * and param elements with a name and either a pos (a group of the match) or a value.
 */
public class RecogMatchersProvider implements IRecogMatchersProvider
{
   private final RecogType m_type;
   private final File m_root;
   private Map<String, RecogMatchers> m_matchers;

   public RecogMatchersProvider(RecogType type, File root)
   {
      m_type = type;
      m_root = root;
   }

   @Override
   public synchronized RecogMatchers getMatchers(String matchKey, RecogType type)
   {
      if (type != m_type)
         return null;
      if (m_matchers == null)
         m_matchers = load();
      return m_matchers.get(matchKey);
   }

   private Map<String, RecogMatchers> load()
   {
      Map<String, RecogMatchers> matchers = new HashMap<>();
      File[] files = m_root == null ? null : m_root.listFiles((dir, name) -> name.endsWith(".xml"));
      if (files == null)
         return matchers;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      for (File file : files)
      {
         try
         {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(file);
            Element root = document.getDocumentElement();
            RecogMatchers list = matchers.computeIfAbsent(root.getAttribute("matches"), key -> new RecogMatchers());
            NodeList fingerprints = root.getElementsByTagName("fingerprint");
            for (int index = 0; index < fingerprints.getLength(); index++)
               list.add(toMatcher((Element) fingerprints.item(index)));
         }
         catch (Exception e)
         {
            LoggerConstants.DEFAULT_LOGGER.warn("Could not read the fingerprints in " + file + ".", e);
         }
      }
      return matchers;
   }

   private static RecogMatcher toMatcher(Element fingerprint)
   {
      String flagNames = fingerprint.getAttribute("flags");
      int flags = 0;
      if (flagNames.contains("REG_ICASE"))
         flags |= Pattern.CASE_INSENSITIVE;
      if (flagNames.contains("REG_MULTILINE"))
         flags |= Pattern.MULTILINE;
      if (flagNames.contains("REG_DOT_NEWLINE"))
         flags |= Pattern.DOTALL;
      NodeList descriptions = fingerprint.getElementsByTagName("description");
      String description = descriptions.getLength() == 0 ? fingerprint.getAttribute("pattern") : descriptions.item(0).getTextContent().trim();
      RecogMatcher matcher = new RecogMatcher(Pattern.compile(fingerprint.getAttribute("pattern"), flags), description);
      NodeList params = fingerprint.getElementsByTagName("param");
      for (int index = 0; index < params.getLength(); index++)
      {
         Element param = (Element) params.item(index);
         String position = param.getAttribute("pos");
         matcher.addParam(param.getAttribute("name"), position.isEmpty() ? 0 : Integer.parseInt(position), param.getAttribute("value"));
      }
      return matcher;
   }
}
