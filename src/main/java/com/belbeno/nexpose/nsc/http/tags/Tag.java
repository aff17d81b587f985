/*
 * Builds a tree of tags, each with a library name, a tag name and a map of params; each param
 * holds a static value from configuration and a dynamic value that request data may later replace.
 * addParam seeds both values, and bindParam overwrites only the dynamic one. getParam returns the
 * dynamic value when the static value starts with '@', and the static value otherwise. addChild
 * links tags both ways, so handlers can walk down by name or index and walk up through getParent.
 */
package com.belbeno.nexpose.nsc.http.tags;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Tag
{
	private String m_libName = "";
	private String m_tagName = "";

	/**
	 * Keyed by param name; adding a name that already exists replaces the earlier entry, both its
	 * static and its dynamic value.
	 */
	private HashMap<String, TagAttributeEntry> m_params = new HashMap<String, TagAttributeEntry>();
	private List<Tag> m_children = new ArrayList<Tag>();
	private Tag m_parent;

	public void setLibName(String libName)
	{
		// The error message uses the tag name, which stays "" until setTagName is called, so
		// setting the tag name first gives a more useful message.
		if (null == libName || "".equals(libName))
		{
			throw new IllegalArgumentException(m_tagName + ": library name was null or empty");
		}
		m_libName = libName;
	}

	public String getLibName()
	{
		return m_libName;
	}

	public void setTagName(String tagName)
	{
		if (null == tagName || "".equals(tagName))
		{
			throw new IllegalArgumentException("tag name was null or empty");
		}
		m_tagName = tagName;
	}

	public String getTagName()
	{
		return m_tagName;
	}

	public String toString()
	{
		return getLibName() + ":" + getTagName();
	}

	/**
	 * Add a param to this tag with an (optional) value.
	 * The value is used as both the static and the initial dynamic value.
	 * A value starting with '@' marks the param as bindable to a request value.
	 * 
	 * @param name the key for this param
	 * @param value the value for this param
	 */
	public void addParam(String name, String value)
	{
		if (null == name || "".equals(name))
		{
			throw new IllegalArgumentException("cannot add null param");
		}
		// For "@scanId", both values start as "@scanId" until a bind replaces the dynamic one; a
		// null value is stored as null and never counts as dynamic.
		TagAttributeEntry newEntry = new TagAttributeEntry();
		newEntry.setName(name);
		newEntry.setStaticValue(value);
		newEntry.setDynamicValue(value);
		m_params.put(newEntry.getName(), newEntry);
	}

	/**
	 * Delegate method used during data-binding.
	 * Sets the dynamic value of an existing param.
	 * 
	 * @param name the key for this param
	 * @param value the value to bind to that key
	 */
	public void bindParam(String name, String value)
	{
		if (null == name || "".equals(name))
		{
			throw new IllegalArgumentException("cannot bind value [" + value + "] to null name");
		}
		// The name must already have been added with addParam. Only the dynamic value changes, so
		// isDynamicParam and getParamStaticValue still see the original '@' name after binding.
		m_params.get(name).setDynamicValue(value);
	}

	/**
	 * Remove this param from list. No logic reacts to this.
	 * 
	 * @param key the param to remove
	 */
	public void killParam(String key)
	{
		if (null == key || "".equals(key))
		{
			throw new IllegalArgumentException("key cannot be null or empty");
		}
		m_params.remove(key);
	}

	public Set<String> getParamKeys()
	{
		// Returns the map's live key view, not a copy. TagInvoker iterates it while binding, which
		// works because binding changes values only; adding or removing params during such a loop
		// would disturb the iteration.
		return m_params.keySet();
	}

	/**
	 * Check if this tag has a particular param set.
	 * @param key the param key
	 * @return true if the param exists
	 */
	public boolean hasParam(String key)
	{
		if (null == key || "".equals(key))
		{
			return false;
		}
		return m_params.containsKey(key);
	}

	/**
	 * Check if this param is bound to a request value.
	 * @param key the param key
	 * @return true if the param's static value starts with '@'
	 */
	public boolean isDynamicParam(String key)
	{   
		if (null == key || "".equals(key))
		{
			return false;
		}
		TagAttributeEntry entry = m_params.get(key);
		if (null == entry)
		{
			return false;
		}
		return entry.isDynamicParam();
	}

	public String getParamStaticValue(String key)
	{
		// A null key is looked up as "", which never matches because addParam rejects empty names,
		// so the result is null.
		if (null == key)
		{
			key = "";
		}
		TagAttributeEntry entry = m_params.get(key);
		if (null == entry)
		{
			return null;
		}
		return entry.getStaticValue();
	}

	/**
	 * Get the param value. This value will change depending on if this
	 * param is bound to some dynamic value at request time or
	 * if the value was static in the configuration file.
	 * 
	 * @param key the param key
	 * @return the param value, or null if the param doesn't exist
	 */
	public String getParam(String key)
	{
		if (null == key)
		{
			key = "";
		}
		TagAttributeEntry entry = m_params.get(key);
		if (null == entry)
		{
			return null;
		}
		// Example: a static "5" returns "5"; a static "@id" returns whatever was bound, or "@id"
		// itself if nothing has been bound yet.
		return entry.isDynamicParam()
			? entry.getDynamicValue()
			: entry.getStaticValue();
	}

	public void addChild(Tag child)
	{
		m_children.add(child);
		// The back link is set only here and cannot be set from outside this class. Adding one
		// child to two parents leaves it in both child lists, but getParent returns the last
		// parent.
		child.setParent(this);
	}

	private void setParent(Tag tag)
	{
		m_parent = tag;
	}

	public Tag getParent()
	{
		return m_parent;
	}

	public Iterator<Tag> getChildren()
	{
		return m_children.iterator();
	}

	public Iterator<Tag> getChildrenNamed(final String name)
	{
		// The filter is lazy and reads the live child list. Names match exactly and
		// case-sensitively; a null name matches nothing because getTagName never returns null.
		return Iterators.filter(
			m_children.iterator(),
			new Predicate<Tag>()
			{
				public boolean apply(Tag tag)
				{
					return tag.getTagName().equals(name);
				}
			}
			);
	}

	public Tag getFirstChild(String name)
	{
		// Returns the first match in insertion order, or null when no child has that name.
		Iterator<Tag> children = getChildrenNamed(name);
		if (children.hasNext())
		{
			return children.next();
		}
		else
		{
			return null;
		}
	}

	public int getNumChildren()
	{
		return m_children.size();
	}

	// unchecked use will throw IndexOutofBoundsException
	public Tag getChild(int i)
	{
		return m_children.get(i);
	}

}
