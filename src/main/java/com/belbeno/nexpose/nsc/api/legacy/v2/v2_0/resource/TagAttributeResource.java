/*
 * Pairs a tag attribute name with a value, serialized as tag_attribute_name and
 * tag_attribute_value. Unlike the other resources here, it does not extend Resource.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class TagAttributeResource {

    private String m_name;
    private String m_value;
    
    public TagAttributeResource(){
        
    }
    
    /**
     * Either argument may be null; no check is made.
     */
    public TagAttributeResource(String name, String value){
        m_name = name;
        m_value = value;
    }

    @JsonProperty("tag_attribute_name")
    public String getTagAttributeName(){
        return m_name;
    }
    
    public void setTagAttributeName(String tagAttributeName){
        m_name = tagAttributeName;
    }
    
    @JsonProperty("tag_attribute_value")
    public String getTagAttributeValue(){
        return m_value;
    }
    
    public void setTagAttributeValue(String value){
        m_value = value;
    }


    /**
     * Only the name feeds the hash, while equals compares both name and value. Equal objects
     * therefore always share a hash, and attributes with the same name but different values share
     * a hash without being equal.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_name);
        return builder.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
        	return true;
        }

        if (obj instanceof TagAttributeResource) {
            final TagAttributeResource that = (TagAttributeResource) obj;

            // Two nulls count as equal, so two attributes built with the no-argument constructor
            // are equal to each other.
            return Objects.equals(this.m_name, that.m_name)
                    && Objects.equals(this.m_value, that.m_value);
        }

        return false;
    }

}
