package com.belbeno.nexpose.nsc.controller.assembler;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Common class for all of our assemble classes
 */
public class ObjectAssembler<T> {

    /**
     * Unmarshal an object
     * @param json a string representation of a JSON
     * @param clazz class type that is appropriate for the JSON that was passed in.
     * @param definitions dynamic definitions necessary to unmarshal the JSON string that was passed in.
     * @return the object built from the JSON
     */
    public T unmarshalObject(String json, Class<T> clazz, Map<String, Class<?>> definitions) {
        T newBean = null;
        // Parse errors from fromObject happen outside the try and propagate unwrapped; only
        // failures in toBean are wrapped.
        if (json != null && !json.isEmpty()) {
            JSONObject jsonObject = JSONObject.fromObject(json);
            try {
                // definitions supplies the classes for nested properties; the cast to T is
                // unchecked.
                newBean = (T) JSONObject.toBean(jsonObject, clazz, definitions);
            } catch (Throwable t) {
                throw new IllegalArgumentException("JSON to bean parsing exception.", t);
            }
        } else {
            throw new IllegalArgumentException("Json string is null or empty");
        }
        return newBean;
    }
}
