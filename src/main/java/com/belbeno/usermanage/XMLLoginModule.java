package com.belbeno.usermanage;

import com.belbeno.credential.FIPSMode;
import com.belbeno.io.BufferedFormattedWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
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
         for (XMLLoginEntry entry : readEntries())
            if (entry.getLoginName().equals(loginName))
               return entry;
      }
      catch (Exception e)
      {
         return null;
      }
      return null;
   }

   /**
    * Stores a new password, with a new salt, for the user of the login name.
    *
    * @return false if the store has no such user.
    */
   public static synchronized boolean setPassword(String loginName, String password) throws Exception
   {
      List<XMLLoginEntry> entries = readEntries();
      boolean found = false;
      for (int index = 0; index < entries.size(); index++)
      {
         XMLLoginEntry entry = entries.get(index);
         if (!entry.getLoginName().equals(loginName))
            continue;
         entries.set(index, newEntry(loginName, entry.getFullName(), entry.getEmail(), password, entry.isLocked(), entry.isEnabled(), entry.getRoles()));
         found = true;
      }
      if (found)
         writeEntries(entries);
      return found;
   }

   /**
    * Stores a user with the password, with a new salt, in place of the user of the login name if the
    * store has one.
    */
   public static synchronized void addUser(String loginName, String fullName, String email, String password, Collection<String> roles)
      throws Exception
   {
      List<XMLLoginEntry> entries = readEntries();
      entries.removeIf(entry -> entry.getLoginName().equals(loginName));
      entries.add(newEntry(loginName, fullName, email, password, false, true, roles));
      writeEntries(entries);
   }

   /**
    * @return the entry of the user with the password hashed under a new salt.
    */
   private static XMLLoginEntry newEntry(String loginName, String fullName, String email, String password, boolean locked,
      boolean enabled, Collection<String> roles) throws Exception
   {
      long salt = new SecureRandom().nextLong() & Long.MAX_VALUE;
      return new XMLLoginEntry(loginName, fullName, email, salt, phash(salt, loginName, password, FIPSMode.getCryptoMode()), locked, enabled, roles);
   }

   private static void writeEntries(List<XMLLoginEntry> entries) throws Exception
   {
      try (OutputStream out = new FileOutputStream(ms_userDBFile))
      {
         new XMLLoginExporter().export(entries.iterator(), new BufferedFormattedWriter(out));
      }
   }

   private static List<XMLLoginEntry> readEntries() throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList users = factory.newDocumentBuilder().parse(ms_userDBFile).getElementsByTagName("User");
      List<XMLLoginEntry> entries = new ArrayList<>();
      for (int index = 0; index < users.getLength(); index++)
      {
         Element user = (Element) users.item(index);
         List<String> roles = new ArrayList<>();
         NodeList roleElements = user.getElementsByTagName("Role");
         for (int role = 0; role < roleElements.getLength(); role++)
            roles.add(((Element) roleElements.item(role)).getAttribute("name"));
         entries.add(new XMLLoginEntry(user.getAttribute("login"), user.getAttribute("fullName"), user.getAttribute("email"),
            Long.parseLong(user.getAttribute("salt")), HexFormat.of().parseHex(user.getAttribute("hash")), "1".equals(user.getAttribute("locked")),
            !"0".equals(user.getAttribute("enabled")), roles));
      }
      return entries;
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
