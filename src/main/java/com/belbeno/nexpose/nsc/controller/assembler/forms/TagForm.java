/*
 * Gathers one tag request's fields and turns them into a Tag through getTag. getTag reads through
 * the public getters, so the color and search criteria it applies come from getColor's attribute
 * lookup and from getSearchCriteria's parsing of the tag config, not straight from the fields.
 * m_tagConfig and m_tagAttributes have only setters and are read only through those two getters.
 */
package com.belbeno.nexpose.nsc.controller.assembler.forms;

import com.fasterxml.jackson.databind.JsonNode;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;

import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class TagForm {
    private Integer m_tagID;
    private String m_type;
    private String m_name;
    private String m_color;
    private JsonNode m_tagConfig;
    private JsonNode m_tagAttributes;

    public Tag getTag() {
        final Tag t;
        // A set tag ID selects IdentifiableTag. In both branches the creator is
        // UserID(Integer.MAX_VALUE) and the date is the epoch, Date(0L), not the current time as
        // in the asset group form. getType must not be null, or equalsIgnoreCase throws.
        if(null != m_tagID) {
            t = new IdentifiableTag(new TagID(getTagID()), getName(), getType(),
                    getType().equalsIgnoreCase("CRITICALITY") ? "0.0" : getName(), "UNKNOWN",
                    new UserID(Integer.MAX_VALUE), new Date(0L));
        } else {
            t = new Tag(getName(), getType(),
                    getType().equalsIgnoreCase("CRITICALITY") ? "0.0" : getName(), "UNKNOWN",
                    new UserID(Integer.MAX_VALUE), new Date(0L));
        }

        final String color = getColor();
        // Color and search criteria are set only when present, so otherwise the Tag keeps whatever
        // its constructor gave it.
        if(null != color) {
            t.setColor(color);
        }

        final SearchCriteria searchCriteria = getSearchCriteria();
        if(null != searchCriteria) {
            t.setSearchCriteria(searchCriteria);
        }

        return t;
    }

    public Integer getTagID() {
        return m_tagID;
    }
    public void setTagID(final Integer tagID) {
        m_tagID = tagID;
    }
    public String getType() {
        return m_type;
    }
    public void setType(final String type) {
        m_type = type;
    }
    public String getName() {
        return m_name;
    }
    public void setName(final String name) {
        m_name = name;
    }
    public String getColor() {
        // A "COLOR" attribute in any case overrides m_color, and the first match wins: attributes
        // [{"name":"color","value":"red"}] with m_color "blue" give "red". A matching element
        // without "value" throws NullPointerException.
        if(null != m_tagAttributes) {
            for(final JsonNode n : m_tagAttributes) {
                final JsonNode attributeName = n.get("name");
                if(null != attributeName && null != attributeName.asText() && attributeName.asText().equalsIgnoreCase("COLOR"))
                    return n.get("value").asText();
            }
        }
        return m_color;
    }
    public void setColor(final String color) {
        m_color = color;
    }
    public void setTagAttributes(final JsonNode tagAttributes) {
        m_tagAttributes = tagAttributes;
    }
    public void setTagConfig(final JsonNode tagConfig) {m_tagConfig = tagConfig;}

    public SearchCriteria getSearchCriteria() {
       if(null == m_tagConfig)
          return null;

       final JsonNode searchCriteria = m_tagConfig.get("searchCriteria");
       if(null == searchCriteria)
          return null;

       // "id" is checked before "searchCriteriaID", so {"id":7,"searchCriteriaID":9} gives ID 7.
       // Either way the criteria text is the whole node, id fields included, and without either
       // key a plain SearchCriteria is built from it.
       final JsonNode searchCriteriaIDOld = searchCriteria.get("id");
       if(null != searchCriteriaIDOld)
          return new IdentifiableSearchCriteria(new SearchCriteriaID(searchCriteriaIDOld.asInt()), searchCriteria.toString());

       final JsonNode searchCriteriaID = searchCriteria.get("searchCriteriaID");
       if(null != searchCriteriaID)
          return new IdentifiableSearchCriteria(new SearchCriteriaID(searchCriteriaID.asInt()), searchCriteria.toString());

       return new SearchCriteria(searchCriteria.toString());
    }
}
