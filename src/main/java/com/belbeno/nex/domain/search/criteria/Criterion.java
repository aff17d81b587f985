package com.belbeno.nex.domain.search.criteria;

import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataFactory;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One test of a search: an operator that a field and a list of values are put to. Its JSON form
 * is {"metadata": {"fieldName": ...}, "operator": ..., "values": [...]}, with
 * "extendedValues": {...} where the criterion carries values beside its list (such as the type
 * of the tag of a tag filter).
 */
public class Criterion
{
	private final CriterionOperator m_operator;
	private final IMetaData m_metaData;
	private final List<String> m_values;
	private final Map<String, Object> m_extendedValues;

	public Criterion(CriterionOperator operator, IMetaData metaData, List<String> values)
	{
		this(operator, metaData, values, null);
	}

	public Criterion(CriterionOperator operator, IMetaData metaData, List<String> values, Map<String, Object> extendedValues)
	{
		m_operator = Objects.requireNonNull(operator, "operator");
		m_metaData = Objects.requireNonNull(metaData, "metadata");
		m_values = values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
		m_extendedValues = extendedValues == null ? Collections.<String, Object>emptyMap()
			: Collections.unmodifiableMap(new LinkedHashMap<>(extendedValues));
	}

	/**
	 * Reads the JSON form of a criterion.
	 */
	@JsonCreator
	public static Criterion fromJson(@JsonProperty("operator") String operator, @JsonProperty("metadata") JsonNode metaData,
		@JsonProperty("values") List<String> values, @JsonProperty("extendedValues") Map<String, Object> extendedValues)
	{
		String fieldName = metaData == null ? null : metaData.isTextual() ? metaData.asText() : metaData.path("fieldName").asText(null);
		return new Criterion(CriterionOperator.valueOf(operator), MetaDataFactory.getMetaData(fieldName), values, extendedValues);
	}

	public CriterionOperator getOperator()
	{
		return m_operator;
	}

	public IMetaData getMetaData()
	{
		return m_metaData;
	}

	public List<String> getValues()
	{
		return m_values;
	}

	/**
	 * @return The values beside the list, by name.
	 */
	public Map<String, Object> getExtendedValues()
	{
		return m_extendedValues;
	}

	/**
	 * @return The JSON form of the criterion.
	 */
	@JsonValue
	public ObjectNode toJson()
	{
		ObjectNode json = JsonNodeFactory.instance.objectNode();
		json.putObject("metadata").put("fieldName", m_metaData.getFieldName());
		json.put("operator", m_operator.name());
		m_values.forEach(json.putArray("values")::add);
		if (!m_extendedValues.isEmpty())
			m_extendedValues.forEach((name, value) -> json.with("extendedValues").putPOJO(name, value));
		return json;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Criterion))
			return false;
		Criterion that = (Criterion) other;
		return m_operator == that.m_operator && m_metaData.getFieldName().equals(that.m_metaData.getFieldName()) && m_values.equals(that.m_values)
			&& m_extendedValues.equals(that.m_extendedValues);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_operator, m_metaData.getFieldName(), m_values);
	}

	@Override
	public String toString()
	{
		return toJson().toString();
	}
}
