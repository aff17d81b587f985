/*
 * Builds a tree of DatastreamCollectionDTO items from a parsed SCAP data stream collection. Data
 * streams sit at the top, the XCCDF benchmarks each one references sit beneath them, and each
 * benchmark's profiles sit under that. convert first indexes by ID every component that holds a
 * benchmark, then resolves each data stream's checklist references through that index. Titles and
 * descriptions take only the first entry and its first content piece, and fall back to IDs when a
 * title is missing.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.model.scap.jaxb.oval511.datastream.Component;
import com.belbeno.model.scap.jaxb.oval511.datastream.ComponentRef;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStream;
import com.belbeno.model.scap.jaxb.oval511.datastream.DataStreamCollection;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.HtmlTextWithSubType;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;
import com.belbeno.model.scap.jaxb.xccdf12.TextWithSubType;
import com.belbeno.nexpose.nsc.controller.dto.DatastreamCollectionDTO;
import com.belbeno.nexpose.nsc.controller.dto.DatastreamCollectionDTO.Item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.core.convert.converter.Converter;

public class DataStreamCollectionConverter implements Converter<DataStreamCollection, DatastreamCollectionDTO> {
	@Override
	public DatastreamCollectionDTO convert(final DataStreamCollection collection) {
		Objects.requireNonNull(collection, "The datastreamCollection parameter cannot be null");
		final DatastreamCollectionDTO collectionDTO = new DatastreamCollectionDTO();
		collectionDTO.setCollectionID(collection.getId());
		// Components without a benchmark are left out, so references to them find nothing below.
		// When two components share an ID, the later one overwrites the earlier.
		final Map<String, Benchmark> benchmarkMap = new HashMap<>();
		for (final Component component : collection.getComponents()) {
			if (component.getBenchmark() != null)
				benchmarkMap.put(component.getId(), component.getBenchmark());
		}

		final List<Item> datastreamsDTO = new ArrayList<>();
		for (final DataStream datastream : collection.getDataStreams()) {
			// A data stream item uses its ID as both key and display name, with an empty version
			// and no description.
			final Item datastreamDTO = new Item(datastream.getId(), datastream.getId(), "", null);
			for (final ComponentRef ref : datastream.getChecklists().getComponentReves()) {
				// Every '#' is removed, so an href of '#comp-1' becomes 'comp-1', the component ID
				// used as the map key. References that match no benchmark are skipped.
				final Benchmark benchmark = benchmarkMap.get(ref.getHref().replace("#", ""));
				if (benchmark != null) {
					final String title = getTitle(benchmark.getTitles());
					// A benchmark with no title is shown by its benchmark ID.
					final Item benchmarkDTO = new Item(benchmark.getMBenchmarkID(), title == null ? benchmark.getMBenchmarkID() : title, benchmark.getVersion().getValue(), getDescriptions(benchmark.getDescriptions()));
					for (final Profile profile : benchmark.getProfiles()) {
						final String profileTitle = getTitleForSubType(profile.getTitles());
						// Profiles get an empty version and also fall back to their ID when they
						// have no title.
						final Item profileDTO = new Item(profile.getMProfileTypeID(), profileTitle == null ? profile.getMProfileTypeID() : profileTitle, "", getDescriptions(profile.getDescriptions()));
						benchmarkDTO.addItem(profileDTO);
					}
					datastreamDTO.addItem(benchmarkDTO);
				}
			}
			datastreamsDTO.add(datastreamDTO);
		}
		collectionDTO.setDataStreams(datastreamsDTO);
		return collectionDTO;
	}

	private String getTitle(final List<TextType> textTypes) {
		if (textTypes == null || textTypes.isEmpty()) {
			return null;
		}
		final TextType textType = textTypes.get(0);
		return textType.getValue();
	}

	/**
	 * A sub-typed title keeps its text as mixed content, so the first content element's toString
	 * is used. Returns null when there is no title or no content.
	 */
	private String getTitleForSubType(final List<TextWithSubType> textTypes) {
		if (textTypes == null || textTypes.isEmpty()) {
			return null;
		}
		final TextWithSubType textType = textTypes.get(0);
		final List<Serializable> serializableList = textType.getContent();
		if (serializableList == null || serializableList.isEmpty()) {
			return null;
		}
		return serializableList.get(0).toString();
	}

	/**
	 * Returns the first content element of the first description as a string, or null when either
	 * list is null or empty. Later descriptions and content pieces are dropped.
	 */
	private String getDescriptions(final List<HtmlTextWithSubType> descriptions) {
		if (descriptions == null || descriptions.isEmpty()) {
			return null;
		}
		final HtmlTextWithSubType description = descriptions.get(0);
		final List<Object> objectList = description.getContent();
		if (objectList == null || objectList.isEmpty()) {
			return null;
		}
		return objectList.get(0).toString();
	}
}
