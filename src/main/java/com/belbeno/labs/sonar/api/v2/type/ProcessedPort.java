package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * A TCP port of a host in the Sonar data, with the HTTP server found on it, if any.
 */
public class ProcessedPort
{
   @SerializedName("port")
   private Integer m_port;

   @SerializedName("source_date")
   private SimpleDate m_sourceDate;

   @SerializedName("http_server")
   private HttpServer m_httpServer;

   public Integer getPort()
   {
      return m_port;
   }

   public SimpleDate getSourceDate()
   {
      return m_sourceDate;
   }

   public HttpServer getHttpServer()
   {
      return m_httpServer;
   }
}
