/*
 * Converts an INetworkNode to and from the JSON of its address alone, with no wrapper object.
 * Serializing hands the node's address to the context as IAddress, and deserializing reads the
 * same element back as an IAddress and wraps it in a new node.
 */
package com.belbeno.nexpose.scan.pool.gson.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.belbeno.net.IAddress;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.NetworkNode;

import java.lang.reflect.Type;

/**
 * A GSON TypeAdapter class responsible for handling the dynamic types of
 * INetworkNode objects.
 *
 */
public class INetworkNodeTypeAdapter implements
    JsonDeserializer<INetworkNode>,
    JsonSerializer<INetworkNode> {

    //
    //
    // JsonDeserializer Interface

    @Override
    public INetworkNode deserialize(JsonElement element,
                                    Type type,
                                    JsonDeserializationContext context)
        throws JsonParseException {
        // Passing IAddress.class selects the registered IAddress adapter, which reads the class
        // name entry to pick the concrete address class.
        IAddress<?> address = context.deserialize(element, IAddress.class);
        // The result is always a NetworkNode, whichever INetworkNode implementation was written.
        return new NetworkNode(address);
    }

    //
    //
    // JsonSerializer Interface

    @Override
    public JsonElement serialize(INetworkNode networkNode, Type type, JsonSerializationContext context) {
        // Using IAddress.class instead of the runtime class sends the address through the IAddress
        // adapter, which records its class name.
        return context.serialize(networkNode.getAddress(), IAddress.class);
    }
}
