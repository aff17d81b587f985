package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.SiteConfigurationTagResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationTagResource;
import com.belbeno.nexpose.tags.ITagService;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST endpoint under /tags for a single tag, the target of the tag links of site configurations.
 */
@ApiEndpointController
public class TagResourceController extends Api20Controller
{
    private ITagService m_tagService;
    private SiteConfigurationTagResourceAssembler m_tagResourceAssembler;

    public void setTagService(final ITagService tagService)
    {
        m_tagService = Objects.requireNonNull(tagService, "The tag service parameter cannot be null");
    }

    public void setTagResourceAssembler(final SiteConfigurationTagResourceAssembler tagResourceAssembler)
    {
        m_tagResourceAssembler = Objects.requireNonNull(tagResourceAssembler,
                                                        "The tag resource assembler parameter cannot be null");
    }

    /**
     * @return the tag, or nothing with 404 when there is no tag with this ID.
     */
    @RequestMapping(value = "/tags/{tag_id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody SiteConfigurationTagResource getTag(@PathVariable("tag_id") final int tagId,
                                                            final HttpServletRequest request,
                                                            final HttpServletResponse response)
    {
        final IdentifiableTag tag = m_tagService.getTag(new TagID(tagId));
        if (tag == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        return m_tagResourceAssembler.toResource(tag, request);
    }
}
