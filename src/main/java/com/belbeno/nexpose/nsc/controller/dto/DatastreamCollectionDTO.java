/*
 * Tree of data-stream items under a collection ID: the collection holds a top-level item list, and
 * each Item can hold child Items that are added one at a time.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import java.util.ArrayList;
import java.util.List;

public class DatastreamCollectionDTO {
	/**
	 * Starts empty, so getDataStreams returns a non-null list until a setter replaces it.
	 */
	private List<Item> m_dataStreams = new ArrayList<>();
	private String m_collectionID;
	
	public void setCollectionID(String collectionID) {
		m_collectionID = collectionID;
	}
	
	public String getCollectionID() {
		return m_collectionID;
	}
	
	public List<Item> getDataStreams() {
		return m_dataStreams;
	}

	public void setDataStreams(List<Item> m_dataStreams) {
		this.m_dataStreams = m_dataStreams;
	}

	public static final class Item {
		private String m_version;
		private String m_id;
		private String m_name;
		private String m_description;
		private List<Item> m_items = new ArrayList<>();

		/**
		 * Arguments come as id, name, version and description; children start as an empty list.
		 */
		public Item(String id, String name, String version, String desc){
			m_id=id;
			m_name=name;
			m_description=desc;
			m_version=version;
		}

		public String getVersion() {
			return m_version;
		}

		public void addItem(Item item){
			// So long as the item we're passed to add is not null, we allow it to be added.
			if(item != null){
				m_items.add(item);
			}
		}

		public String getID() {
			return m_id;
		}

		public String getName() {
			return m_name;
		}

		public String getDescription() {
			return m_description;
		}

		/**
		 * Returns the live child list, so callers can add to it directly and bypass the null check
		 * in addItem.
		 */
		public List<Item> getItems() {
			return m_items;
		}
	}
}
