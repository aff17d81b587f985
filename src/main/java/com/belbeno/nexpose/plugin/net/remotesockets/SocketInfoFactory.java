package com.belbeno.nexpose.plugin.net.remotesockets;

import com.belbeno.handlers.plugin.net.remotesockets.ISocketInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the socket information of an asset from the JSON value of its "socket." attributes.
 */
public class SocketInfoFactory
{
    /**
     * Parses one socket attribute value.
     *
     * @param json The JSON object that the scan stored for the socket.
     * @return The socket, holding the properties of the JSON object.
     * @throws IllegalArgumentException If the value is not a JSON object.
     */
    public ISocketInfo createFromJSON(String json)
    {
        try
        {
            Map<String, Object> properties = m_mapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {});
            return new SocketInfo(properties);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Invalid socket information: " + json, e);
        }
    }

    /**
     * A socket described by the properties of its JSON object.
     */
    public static class SocketInfo implements ISocketInfo
    {
        public SocketInfo(Map<String, Object> properties)
        {
            m_properties = Collections.unmodifiableMap(properties);
        }

        /**
         * @return The properties of the socket, by name, as the view shows them.
         */
        public Map<String, Object> getProperties()
        {
            return m_properties;
        }

        @Override
        public String toString()
        {
            return m_properties.toString();
        }

        private final Map<String, Object> m_properties;
    }

    private final ObjectMapper m_mapper = new ObjectMapper();
}
