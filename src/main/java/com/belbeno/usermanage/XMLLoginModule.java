package com.belbeno.usermanage;

import com.belbeno.credential.FIPSMode;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Logs in the users of the built-in user store, an XML file (conf/userdb.xml under the directory
 * the console runs in, unless {@link #setUserDBFile} names another), as {@link XMLLoginExporter}
 * writes it.
 */
public class XMLLoginModule extends BaseLoginModule
{
   /** The type of authentication source of the built-in users. */
   public static final String LOGIN_SOURCE = "XML";

   private static volatile File ms_userDBFile = new File("conf", "userdb.xml");

   public static void setUserDBFile(File file)
   {
      ms_userDBFile = file;
   }

   @Override
   public String getLoginModuleType()
   {
      return LOGIN_SOURCE;
   }

   /**
    * @return the user of the login name, or null if the store has none (or cannot be read).
    */
   public XMLLoginEntry getUserEntry(String loginName)
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         NodeList users = factory.newDocumentBuilder().parse(ms_userDBFile).getElementsByTagName("User");
         for (int index = 0; index < users.getLength(); index++)
         {
            Element user = (Element) users.item(index);
            if (!user.getAttribute("login").equals(loginName))
               continue;
            List<String> roles = new ArrayList<>();
            NodeList roleElements = user.getElementsByTagName("Role");
            for (int role = 0; role < roleElements.getLength(); role++)
               roles.add(((Element) roleElements.item(role)).getAttribute("name"));
            return new XMLLoginEntry(loginName, user.getAttribute("fullName"), user.getAttribute("email"), Long.parseLong(user.getAttribute("salt")),
               HexFormat.of().parseHex(user.getAttribute("hash")), "1".equals(user.getAttribute("locked")), !"0".equals(user.getAttribute("enabled")),
               roles);
         }
      }
      catch (Exception e)
      {
         return null;
      }
      return null;
   }

   @Override
   protected IPrincipal createPrincipal(String userName)
   {
      XMLLoginEntry entry = getUserEntry(userName);
      PrincipalUser principal = new PrincipalUser(userName, LOGIN_SOURCE, entry == null ? null : entry.getEmail(), entry != null && !entry.isEnabled());
      if (entry != null)
         for (String role : entry.getRoles())
            principal.addRole(new BaseRole(role));
      return principal;
   }

   @Override
   protected boolean login(IPrincipal identity, char[] password) throws LoginException
   {
      XMLLoginEntry entry = getUserEntry(identity.getName());
      if (entry == null)
         return false;
      if (entry.isLocked() || !entry.isEnabled())
         throw new FailedLoginException("The account is locked or disabled.");
      if (!MessageDigest.isEqual(entry.getHash(), phash(entry.getSalt(), identity.getName(), password, FIPSMode.getCryptoMode())))
         throw new FailedLoginException("Login failed.");
      return true;
   }
}
