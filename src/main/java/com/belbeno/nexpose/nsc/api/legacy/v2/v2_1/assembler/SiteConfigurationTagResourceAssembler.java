/*
 * Maps tag values to and from the tag resource embedded in site configurations. toResource copies
 * name, ID and type, adds color and source as attributes when present, and links to the tag
 * endpoint when an ID exists. toTag rebuilds a Tag from a resource, choosing IdentifiableTag for a
 * positive ID, and then copies the resource's attributes onto it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller.TagResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.TagAttributeResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationTagResource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SiteConfigurationTagResourceAssembler
{
    private static final SimpleDateFormat ms_dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS");

    public SiteConfigurationTagResource toResource(Tag tagModel, HttpServletRequest request)
    {
        // A null tag fails immediately with a NullPointerException carrying this message.
        Objects.requireNonNull(tagModel, "The tag value object parameter cannot be null");
        SiteConfigurationTagResource resource = new SiteConfigurationTagResource();
        resource.setTagName(tagModel.getName());
        // Only an IdentifiableTag supplies an ID; a plain Tag, or one whose ID is null, leaves
        // tagID null, which also skips the URL below.
        if (tagModel instanceof IdentifiableTag) {
            IdentifiableTag identifiableTagModel = (IdentifiableTag) tagModel;
            resource.setTagID(identifiableTagModel.getID() != null ? identifiableTagModel.getID().getID() : null);
        }
        resource.setTagType(tagModel.getType());
        Set<TagAttributeResource> attributes = resource.getAttributes();
        // Add the color and source of the tag as attributes.
        if (null != tagModel.getColor()) {
            // Color and source are added directly into the set the resource returns from
            // getAttributes.
            attributes.add(new TagAttributeResource("COLOR", tagModel.getColor()));
        }
        if (null != tagModel.getSource()) {
            attributes.add(new TagAttributeResource("SOURCE", tagModel.getSource()));
        }
        // The link to the tag endpoint is built only when the tag has an ID, using it as the
        // tag_id path parameter.
        if (resource.getTagID() != null) {
            Map<String, String> pathParams = new HashMap<>(1);
            pathParams.put("tag_id", String.valueOf(resource.getTagID()));
            resource.setUrl(LinkBuilder.buildURL(TagResourceController.class, "getTag", pathParams, request));
        }
        return resource;
    }

    public Tag toTag(SiteConfigurationTagResource resource)
    {
        final String tagType = resource.getTagType();
        // A missing type is rejected as INVALID_VALUE for the "type" field.
        if (tagType == null) {
            throw new APIRequestException("The tag type is invalid.", APIRequestException.ErrorCode.INVALID_VALUE,
                                          "type");
        }
        // The type is trimmed and upper-cased, e.g. " criticality " becomes "CRITICALITY".
        final String cleanTagType = tagType.trim().toUpperCase();
        final Tag tag;
        // Only a positive ID yields an IdentifiableTag; a null, zero or negative ID produces a
        // plain Tag. For CRITICALITY the fourth argument is "0.0", for any other type the tag
        // name; both branches pass "UNKNOWN", a user ID of Integer.MAX_VALUE and the current time.
        if (resource.getTagID() != null && resource.getTagID() > 0) {
            tag = new IdentifiableTag(new TagID(resource.getTagID()),
                                      resource.getTagName(),
                                      cleanTagType,
                                      "CRITICALITY".equalsIgnoreCase(cleanTagType) ? "0.0" : resource.getTagName(),
                                      "UNKNOWN",
                                      new UserID(Integer.MAX_VALUE),
                                      new Date());
        } else {
            tag = new Tag(resource.getTagName(),
                          cleanTagType,
                          "CRITICALITY".equalsIgnoreCase(cleanTagType) ? "0.0" : resource.getTagName(),
                          "UNKNOWN",
                          new UserID(Integer.MAX_VALUE),
                          new Date());
        }
        // Attributes are applied after construction through setAttribute; a null attribute set is
        // skipped.
        if (resource.getAttributes() != null) {
            for (TagAttributeResource attribute : resource.getAttributes()) {
                tag.setAttribute(attribute.getTagAttributeName(), attribute.getTagAttributeValue());
            }
        }
        return tag;
    }
}
