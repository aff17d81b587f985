package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belbeno.net.IAddress;

import java.lang.reflect.Type;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 *  IAddress objects.
 *
 */
public class IAddressTypeAdapter
    implements JsonDeserializer<IAddress<?>>,JsonSerializer<IAddress<?>> {

    //
    //
    // Private Data

    private static final String ADDRESS = "ADDRESS";
    /**
     * Addresses are written as {"CLASSNAME": canonical class name, "ADDRESS": fields of that
     * class}, and both keys must be present to read one back.
     */
    private static final String CLASSNAME = "CLASSNAME";

    //
    //
    // JsonDeserializer Interface

    @Override
    public IAddress<?> deserialize(JsonElement jsonElement,
                                   Type type,
                                   JsonDeserializationContext context)
        throws JsonParseException {
        // Get the json as an object
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // Get the class name from the object
        String classString = ((JsonPrimitive) jsonObject.get(CLASSNAME)).getAsString();
        Class<?> addressClass;
        try {
            // The class is loaded without initializing it, so no static initializer runs before
            // the IAddress check below.
            addressClass = Class.forName(classString, false, IAddressTypeAdapter.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A class name that cannot be found becomes a parse failure carrying the loader's
            // message.
            throw new JsonParseException(e.getMessage());
        }
        // This rejects any loaded class that is not an IAddress before its fields are read into
        // it.
        if (!IAddress.class.isAssignableFrom(addressClass)) {
            throw new JsonParseException("Class " + classString + " is not an IAddress type");
        }

        // Deserialize the address
        return context.deserialize(jsonObject.get(ADDRESS), addressClass);
    }

    //
    //
    // JsonSerializer Interface

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public JsonElement serialize(IAddress<?> addressX,
                                 Type type,
                                 JsonSerializationContext context) {
        // Create the object
        JsonObject json = new JsonObject();

        // Serialize the class name
        json.addProperty(CLASSNAME, addressX.getClass().getCanonicalName());

        // Serialize the object
        json.add(ADDRESS, context.serialize(addressX, addressX.getClass()));

        // Return the object
        return json;
    }
}
