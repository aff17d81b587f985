package com.belbeno.labs.sonar.api.v2.common;

import com.belbeno.labs.sonar.api.v2.type.SimpleDate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/**
 * The Gson of the Sonar data: dates are numbers of milliseconds since the epoch.
 */
public final class StandardGsonBuilder
{
   private static final Gson ms_gson = new GsonBuilder()
      .registerTypeAdapter(SimpleDate.class, (JsonDeserializer<SimpleDate>) (json, type, context) -> new SimpleDate(json.getAsLong()))
      .registerTypeAdapter(SimpleDate.class, (JsonSerializer<SimpleDate>) (date, type, context) -> new JsonPrimitive(date.getTime()))
      .create();

   private StandardGsonBuilder()
   {
   }

   public static Gson getGsonInstance()
   {
      return ms_gson;
   }
}
