package com.belbeno.support;

import com.belbeno.auth.UserCredentials;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.ParsedURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sends support packages to the support server by HTTPS POST, through the support proxy, if one
 * is configured.
 */
public class HTTPTransport
{
   private final SupportProxyConfig m_proxyConfig;
   private final ParsedURL m_url;
   private final SecretDecryptor m_decryptor;

   public HTTPTransport(SupportProxyConfig proxyConfig, ParsedURL url, SecretDecryptor decryptor)
   {
      m_proxyConfig = proxyConfig;
      m_url = url;
      m_decryptor = decryptor;
   }

   /**
    * Sends the package file, reporting to the listener.
    *
    * @throws IOException if it cannot be sent or the server refuses it.
    */
   public void send(ISupportPackage supportPackage, ISupportTransportListener listener) throws IOException
   {
      File file = supportPackage.getPackageFile();
      String url = m_url.toString();
      if (!url.contains("://"))
         url = "https://" + url;
      listener.onStart();
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(getProxy());
      try
      {
         connection.setDoOutput(true);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
         connection.setFixedLengthStreamingMode(file.length());
         String proxyAuthorization = getProxyAuthorization();
         if (proxyAuthorization != null)
            connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
         long sent = 0;
         try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream())
         {
            byte[] buffer = new byte[65536];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
            {
               out.write(buffer, 0, read);
               sent += read;
               listener.sendProgress(file.length() == 0 ? 100 : (int) (sent * 100 / file.length()));
            }
         }
         int status = connection.getResponseCode();
         boolean success = status >= 200 && status < 300;
         String message = "The support server answered " + status + " " + connection.getResponseMessage() + ".";
         listener.log(message);
         listener.onFinish(success, success ? null : message);
         if (!success)
            throw new IOException(message);
      }
      catch (IOException e)
      {
         listener.onFinish(false, e.getMessage());
         throw e;
      }
      finally
      {
         connection.disconnect();
      }
   }

   private Proxy getProxy()
   {
      ISessionEndpoint proxy = m_proxyConfig == null ? null : m_proxyConfig.getProxyServer();
      if (proxy == null)
         return Proxy.NO_PROXY;
      return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getNetworkNode().getAddress().toString(), proxy.getPort()));
   }

   private String getProxyAuthorization() throws IOException
   {
      if (m_proxyConfig == null || m_proxyConfig.getCredentials() == null || m_decryptor == null)
         return null;
      try
      {
         UserCredentials credentials = m_proxyConfig.getCredentials().decrypt(m_decryptor);
         String userPassword = credentials.getUserId() + ":" + (credentials.getPassword() == null ? "" : credentials.getPassword());
         return "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
         throw new IOException("Could not decrypt the proxy credentials.", e);
      }
   }
}
