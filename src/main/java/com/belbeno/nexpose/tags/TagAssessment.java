/*
 * Assessment of a single tag: the tag ID and name form the assessed asset collection, while the
 * tag's type and color are stored alongside and returned by getters.
 */
package com.belbeno.nexpose.tags;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assessments.AssetCollectionAssessment;

public class TagAssessment extends AssetCollectionAssessment<TagID>
{
	private String m_type;
	private String m_color;

	public TagAssessment(TagID tagID, String tagName, String tagType, String color)
	{
		super(new IdentifiableAssetCollection(tagID, tagName));
		m_type = tagType;
		m_color = color;
	}

	public String getType(){ return m_type; }
	public String getColor(){ return m_color; }
}
