/*
 * Rebuilds a domain tag from a submitted tag DTO. A null or non-positive tag ID yields a plain
 * tag, while a positive ID yields an identifiable tag. A creator ID of 0 maps to the system user.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;

import org.springframework.core.convert.converter.Converter;

public class TagDTOConverter implements Converter<TagDTO, Tag> {

    @Override
	public Tag convert(TagDTO dto) {
        final Tag result;
        // Treats -1 or 0 like null, so such a DTO becomes a plain Tag with no TagID.
        if (null == dto.getTagID() || dto.getTagID().intValue() <= 0) {
            result = new Tag(dto.getName(),
	                dto.getTagType(),
	                dto.getValue(),
	                dto.getSource(),
	                0 == dto.getCreatorUserID().intValue() ? SystemUserID.SYSTEM_USER_ID : new UserID(dto.getCreatorUserID()),
	                dto.getCreationDate());
        } else {
            result = new IdentifiableTag(new TagID(dto.getTagID()),
                    dto.getName(),
                    dto.getTagType(),
                    dto.getValue(),
                    dto.getSource(),
                    0 == dto.getCreatorUserID().intValue() ? SystemUserID.SYSTEM_USER_ID : new UserID(dto.getCreatorUserID()),
                    dto.getCreationDate());
        }
        // The color is copied only when the tag type is exactly "CUSTOM"; for any other type the
        // DTO's color is ignored.
        if (result.getType().equals("CUSTOM")) {
            result.setColor(dto.getColor());
        }

        return result;
	}
}
