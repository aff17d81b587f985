package com.belbeno.handlers.plugin;

import com.belbeno.framework.plugin.IHandlerManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The handlers of the test types of vulnerability checks, read from a CheckHandlers.xml document:
 * one {@code <Handler type="..." class="..."/>} element a test type. Without such a document every
 * test type counts as handled.
 */
public class HandlerManager implements IHandlerManager
{
   private static final HandlerManager INSTANCE = new HandlerManager();

   /** The handler class of each test type; null while every type counts as handled. */
   private volatile Map<String, String> m_handlers;

   public static HandlerManager getInstance()
   {
      return INSTANCE;
   }

   /**
    * Reads the handlers from the document, which is closed; a null document leaves every test type
    * handled.
    */
   public synchronized IHandlerManager init(InputStream handlers) throws IOException
   {
      if (handlers == null)
      {
         m_handlers = null;
         return this;
      }
      try (InputStream in = handlers)
      {
         NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Handler");
         Map<String, String> map = new HashMap<>();
         for (int i = 0; i < elements.getLength(); i++)
         {
            Element element = (Element) elements.item(i);
            map.put(element.getAttribute("type"), element.getAttribute("class"));
         }
         m_handlers = Collections.unmodifiableMap(map);
      }
      catch (IOException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new IOException("Cannot read the check handlers: " + e.getMessage(), e);
      }
      return this;
   }

   @Override
   public boolean isHandled(String testType)
   {
      Map<String, String> handlers = m_handlers;
      return handlers == null || handlers.containsKey(testType);
   }
}
