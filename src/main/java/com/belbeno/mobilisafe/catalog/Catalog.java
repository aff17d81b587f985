package com.belbeno.mobilisafe.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The catalog of mobile devices, read from catalog.json:
 * <pre>
 * {"versionDate": "...", "devices": [{"displayName": "...", "model": "...",
 *   "platform": {"type": "ios", "version": "...", "displayName": "..."},
 *   "match": {"userAgent": "...", "type": "...", "model": "...", "os": "..."},
 *   "upToDate": false, "updateAvailable": true, "vulnCVEs": ["CVE-..."]}]}
 * </pre>
 */
public class Catalog
{
   private static final String[] MATCH_FIELDS = { "userAgent", "type", "model", "os" };

   private final String m_versionDate;
   private final List<Device> m_devices;

   private Catalog(String versionDate, List<Device> devices)
   {
      m_versionDate = versionDate;
      m_devices = Collections.unmodifiableList(devices);
   }

   /**
    * Reads a catalog; the stream is closed.
    *
    * @throws UncheckedIOException when the catalog cannot be read.
    */
   public static Catalog createDeviceCatalog(InputStream in)
   {
      try (InputStream input = in)
      {
         JsonNode root = new ObjectMapper().readTree(input);
         List<Device> devices = new ArrayList<>();
         for (JsonNode device : root.path("devices"))
         {
            JsonNode platform = device.path("platform");
            Map<String, String> match = new LinkedHashMap<>();
            for (String field : MATCH_FIELDS)
               if (device.path("match").hasNonNull(field))
                  match.put(field, device.path("match").get(field).asText());
            List<String> cves = null;
            if (device.hasNonNull("vulnCVEs"))
            {
               cves = new ArrayList<>();
               for (JsonNode cve : device.get("vulnCVEs"))
                  cves.add(cve.asText());
            }
            devices.add(new Device(text(device, "displayName"), text(device, "model"),
               new Platform(PlatformType.fromName(text(platform, "type")), text(platform, "version"), text(platform, "displayName")), match,
               device.path("upToDate").asBoolean(false), device.path("updateAvailable").asBoolean(false), cves));
         }
         return new Catalog(text(root, "versionDate"), devices);
      }
      catch (IOException e)
      {
         throw new UncheckedIOException("Cannot read the mobile device catalog.", e);
      }
   }

   private static String text(JsonNode node, String field)
   {
      return node.hasNonNull(field) ? node.get(field).asText() : null;
   }

   public String getVersionDate()
   {
      return m_versionDate;
   }

   /**
    * @return the device whose identifying texts the ActiveSync data holds, the one with the most
    *         such texts when several do (the first of those in the catalog); null when none does.
    *         Any of the data may be null.
    */
   public Device getMostSpecificDeviceFromExchangeData(String userAgent, String type, String model, String os)
   {
      Map<String, String> data = new HashMap<>();
      data.put("userAgent", userAgent);
      data.put("type", type);
      data.put("model", model);
      data.put("os", os);
      Device best = null;
      int bestScore = 0;
      for (Device device : m_devices)
      {
         int score = device.match(data);
         if (score > bestScore)
         {
            best = device;
            bestScore = score;
         }
      }
      return best;
   }
}
