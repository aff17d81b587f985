/*
 * Builds one AssetGroup from SAX parse callbacks, one handler per element, taking each element's
 * attributes or text. start_Group must run first: it creates m_assetGroup and gives it empty
 * asset, tag and user sets, and every later handler writes into that group. A Tag element is held
 * in m_tag while its param children add attributes. flushTag attaches it to the group later, when
 * the next Tag starts, in getAssetGroup, or in reset. Attaching an existing tag uses its id; a new
 * tag is created through the tag service. Missing required attributes raise SAXParseException at
 * the current locator.
 */
package com.belbeno.nexpose.assetgroups;

import com.google.common.base.Strings;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;
import com.belbeno.xml.SAXReflectImporter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GroupConfigImporter extends SAXReflectImporter
{
	/**
	 * Pending tag waiting for its params, or null when none is pending; it joins the group only on
	 * flushTag.
	 */
	private Tag m_tag;
	private AssetGroup m_assetGroup;
	private ITagService m_tagService;
	private User m_creatorUser;

	public GroupConfigImporter(ITagService tagService, User creatorUser)
	{
		m_tagService = tagService;
		m_creatorUser = creatorUser;
		// On a fresh instance m_tag is null, so the flush inside reset does nothing and the call
		// only clears state.
		reset();
	}

	@Override
	public void reset()
	{
		super.reset();
		try {
			// Any tag still pending is attached to the current group before the state is dropped.
			// A flush failure is ignored and the finally block clears both fields anyway.
			flushTag();
		} catch (SAXException e) {
		} finally {
			m_assetGroup = null;
			m_tag = null;
		}
	}

	public AssetGroup getAssetGroup()
	{
		try {
			// The last Tag has no following Tag to flush it, so it is flushed here. If creating it
			// fails, the caller gets null rather than a group missing that tag.
			flushTag();
		} catch (SAXException e) {
			return null;
		}
		return m_assetGroup;
	}

	//Group
	public final void start_Group(Attributes a) throws SAXException
	{
		//id, name, description?, assets, users, tags
		String txt1 = a.getValue("id");
		if (null == txt1 || 0 == txt1.length())
			throw new SAXParseException("Group must have an id", m_locator);

		String txt2 = a.getValue("name");
		if (null == txt2 || 0 == txt2.length())
			throw new SAXParseException("Group must have a name", m_locator);

		// A non-numeric id throws the unchecked NumberFormatException, not a SAXParseException.
		// For example, id="12" gives an identifiable group 12, while "0" or "-1" gives a new,
		// unidentified group.
		Integer id = Integer.parseInt(txt1);
		if (id > 0)
			m_assetGroup = new IdentifiableAssetGroup(new AssetGroupID(id), txt2, null);
		else
			m_assetGroup = new AssetGroup(txt2, null);

		txt2 = a.getValue("description");
		if(txt2 == null || txt2.length() == 0) {
			m_assetGroup.setDescription(null);
		}
		else {
			m_assetGroup.setDescription(txt2);
		}
		// Fresh empty collections let the user, device and tag handlers add members without null
		// checks.
		m_assetGroup.loadAssets(new HashSet<AssetID>());
		m_assetGroup.loadTags(new HashMap<>());
		m_assetGroup.loadUsers(new HashSet<UserID>());
	}

	//Group.Description
	public void start_Description(Attributes a) throws SAXException {
		// A Description child element replaces any description attribute; it is cleared here and
		// set from the element's text in data_Description.
		m_assetGroup.setDescription(null);
	}

	public void data_Description(String data) throws SAXException {
		m_assetGroup.setDescription(data);
	}

	//Tag
	public void start_Tag(Attributes a) throws SAXException
	{
		// Only one tag is pending at a time, so the previous one is attached before this one
		// replaces it.
		flushTag();
		String itemStr = a.getValue("id");
		String typeStr = a.getValue("type");
		String name = a.getValue("name");
		if(Strings.isNullOrEmpty(typeStr)) {
			throw new SAXParseException("Tag must have a type", m_locator);
		}

		if(Strings.isNullOrEmpty(name)) {
			throw new SAXParseException("Tag must have a name", m_locator);
		}

		// A missing or non-positive id means the tag is created through the tag service on flush.
		// The custom value is matched case-insensitively, so type "criticality" with name "High"
		// gets "0.0".
		if(Strings.isNullOrEmpty(itemStr) || Integer.parseInt(itemStr) <= 0) {
			//customName equals <name>, except for CRITICALITY tags where it is "0.0"
			m_tag = new Tag(name, typeStr, typeStr.equalsIgnoreCase("CRITICALITY") ? "0.0" : name, "Nexpose",
					m_creatorUser.getID(), new Date());
		}
		else {
			m_tag = new IdentifiableTag(new TagID(Integer.parseInt(itemStr)), name, typeStr,
					typeStr.equalsIgnoreCase("CRITICALITY") ? "0.0" : name, "Nexpose", m_creatorUser.getID(), new Date());
		}
	}

	public void start_param(Attributes a) throws SAXException {
		// A param with no pending tag is ignored rather than rejected.
		if(null == m_tag) {
			return;
		}
		String key = a.getValue("name");
		if(Strings.isNullOrEmpty(key)) {
			throw new SAXParseException("param must have a name", m_locator);
		}

		String value = a.getValue("value");
		if(Strings.isNullOrEmpty(value)) {
			throw new SAXParseException("param must have a value", m_locator);
		}

		m_tag.setAttribute(key, value);
	}

	//User
	public final void start_user(Attributes a) throws SAXException
	{
		//id
		String txt = a.getValue("id");
		if (null == txt || 0 == txt.length())
			throw new SAXParseException("User must have an id", m_locator);
		// Dereferences m_assetGroup, so a user element before any Group element throws
		// NullPointerException.
		m_assetGroup.addUser(new UserID(Integer.parseInt(txt)));
	}
	
	//Device
	public final void start_device(Attributes a) throws SAXException
	{
		//id
		String txt = a.getValue("id");
		if (null == txt || 0 == txt.length())
			throw new SAXParseException("Device must have an id", m_locator);

		// Device ids are parsed as long, unlike group, user and tag ids.
		m_assetGroup.addAsset(new AssetID(Long.parseLong(txt)));
	}

	private void flushTag() throws SAXException {
		if(null != m_tag) {
			try {
				if(m_tag instanceof IdentifiableTag) {
					m_assetGroup.addTag(((IdentifiableTag)m_tag).getID(), m_tag.getType());
				}
				else {
					m_assetGroup.addTag(m_tagService.createTag(m_tag).getID(), m_tag.getType());
				}
				// Cleared only after a successful add, so repeated flushes neither create nor
				// attach the same tag twice; on failure the tag stays pending.
				m_tag = null;
			} catch (TagException | TagCycleException | TagServiceException e) {
				throw new SAXParseException("Failed to create tag", m_locator);
			}
		}
	}
}
