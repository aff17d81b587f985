/*
 * Looks up float values by string key and falls back to a default for unknown keys.
 */
package com.belbeno.nexpose.risk;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="valueMap")
public class ValueMap
{
    @XmlAttribute(name="default", required=true)
    private float m_default;
    
    @XmlElementWrapper(name="map")
    private HashMap<String, Float> m_map;
    
    /**
     * Creates no map: m_map exists only if the float constructor ran or JAXB filled the wrapped
     * map element.
     */
    public ValueMap()
    {
    }
    
    public ValueMap(float defaultValue)
    {
        m_map = new HashMap<String, Float>();
        m_default = defaultValue;
    }
    
    public float getDefault()
    {
        return m_default;
    }
    
    public void mapValue(String key, float value)
    {
        m_map.put(key, value);
    }
    
    public float getMapValue(String key)
    {
        Float value = m_map.get(key);
        // Only an absent key gives the default, so a stored 0 is returned as 0. With default 1 and
        // only "a" mapped to 2, getMapValue("b") returns 1.
        if(value == null)
            return m_default;
        
        return value;
    }
}
