package com.belbeno.nex.domain.search.criteria;

import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.MetaDataType;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCriticalityCriteriaException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The criteria of a search (of a dynamic asset group, a tag, a site or a discovery query): a list
 * of criteria that all ("AND") or any ("OR") must match. Its JSON form is
 * {"operator": "AND", "criteria": [criterion, ...]}; see {@link Criterion}.
 */
public class SearchCriteria
{
	public static final String AND = "AND";
	public static final String OR = "OR";

	/** The operators that join the criteria. */
	public static final String[] VALID_OPERATORS = { AND, OR };

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private String m_operator = AND;
	private List<Criterion> m_criteria = new ArrayList<>();

	public SearchCriteria()
	{
	}

	/**
	 * @param json The JSON form of search criteria.
	 * @throws IllegalArgumentException Where the JSON does not hold search criteria.
	 */
	public SearchCriteria(String json)
	{
		this(parse(json));
	}

	public SearchCriteria(SearchCriteria other)
	{
		m_operator = other.m_operator;
		m_criteria = new ArrayList<>(other.m_criteria);
	}

	private SearchCriteria(JsonNode json)
	{
		read(json);
	}

	private void read(JsonNode json)
	{
		setOperator(json.path("operator").asText(AND));
		List<Criterion> criteria = new ArrayList<>();
		for (JsonNode criterion : json.path("criteria"))
		{
			criteria.add(MAPPER.convertValue(criterion, Criterion.class));
		}
		m_criteria = criteria;
	}

	/**
	 * Replaces the operator and criteria with those of the JSON form.
	 */
	public void setJson(String json)
	{
		read(parse(json));
	}

	@JsonCreator
	static SearchCriteria fromJson(JsonNode json)
	{
		return new SearchCriteria(json);
	}

	private static JsonNode parse(String json)
	{
		try
		{
			return MAPPER.readTree(json);
		}
		catch (IOException exception)
		{
			throw new IllegalArgumentException("Invalid search criteria: " + json, exception);
		}
	}

	public String getOperator()
	{
		return m_operator;
	}

	/**
	 * @param operator {@link #AND} or {@link #OR}, in any case.
	 */
	public void setOperator(String operator)
	{
		String upper = operator == null ? null : operator.toUpperCase();
		if (!AND.equals(upper) && !OR.equals(upper))
			throw new IllegalArgumentException("Invalid search criteria operator: " + operator);
		m_operator = upper;
	}

	public List<Criterion> getCriteria()
	{
		return m_criteria;
	}

	public void setCriteria(List<Criterion> criteria)
	{
		m_criteria = new ArrayList<>(criteria);
	}

	public void addCriterion(Criterion criterion)
	{
		m_criteria.add(criterion);
	}

	public void addCriterion(CriterionOperator operator, IMetaData metaData, List<String> values)
	{
		addCriterion(new Criterion(operator, metaData, values));
	}

	/**
	 * Adds a criterion that carries values beside its list.
	 */
	public void addCriterion(CriterionOperator operator, IMetaData metaData, List<String> values, Map<String, Object> extendedValues)
	{
		addCriterion(new Criterion(operator, metaData, values, extendedValues));
	}

	/**
	 * @return The first criterion on the field, or {@code null}.
	 */
	public Criterion getCriterion(IMetaData metaData)
	{
		for (Criterion criterion : m_criteria)
		{
			if (criterion.getMetaData().getFieldName().equals(metaData.getFieldName()))
				return criterion;
		}
		return null;
	}

	/**
	 * @return The criteria on any of the fields.
	 */
	public List<Criterion> getCriteriaByMetaDatas(Collection<? extends IMetaData> metaData)
	{
		List<Criterion> result = new ArrayList<>();
		for (Criterion criterion : m_criteria)
		{
			for (IMetaData metaDatum : metaData)
			{
				if (criterion.getMetaData().getFieldName().equals(metaDatum.getFieldName()))
				{
					result.add(criterion);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks that each criterion uses an operator that its field supports and has a value.
	 *
	 * @param locale The locale of the messages.
	 * @throws IllegalArgumentException For the first criterion that does not.
	 */
	public void validateCriteria(Locale locale)
	{
		for (Criterion criterion : m_criteria)
		{
			IMetaData metaData = criterion.getMetaData();
			if (!Arrays.asList(metaData.getSupportedOperators()).contains(criterion.getOperator()))
				throw new IllegalArgumentException(String.format(locale, "The operator %s does not apply to the field %s.",
					criterion.getOperator(), metaData.getFieldName()));
			if (criterion.getValues().isEmpty())
				throw new IllegalArgumentException(String.format(locale, "The criterion on the field %s has no value.", metaData.getFieldName()));
		}
	}

	/**
	 * Checks that the criteria of a criticality tag (or of a group that sets criticality) do not
	 * depend on criticality or risk score, which the tag itself changes.
	 *
	 * @param tagType The type of the tag that the criteria select assets for.
	 * @throws TagCriticalityCriteriaException Where they do.
	 */
	public void validateTagCriticalityAndCriteria(String tagType)
	{
		if (!Tag.CRITICALITY.equalsIgnoreCase(tagType))
			return;
		List<Criterion> conflicts = getCriteriaByMetaDatas(Arrays.asList(BuiltInMetaData.RISK_SCORE, BuiltInMetaData.TAG_CRITICALITY));
		if (!conflicts.isEmpty())
			throw new TagCriticalityCriteriaException("Criticality criteria may not depend on criticality or risk score.", null, conflicts);
	}

	/**
	 * Builds the SQL condition that selects what the criteria match. Each criterion tests the
	 * column named by its field in lower case (SITE_NAME tests site_name); its values go into the
	 * parameters under names that start with "sc". A date criterion (EARLIER_THAN and
	 * WITHIN_THE_LAST take a number of days, ON_OR_AFTER a date, yyyy-MM-dd or MM/dd/yyyy)
	 * compares with a timestamp; a CONTAINS criterion matches, whatever the case, any text that
	 * holds its value. A criterion's extended values go into the parameters under its name, "_"
	 * and their own name.
	 *
	 * @param parameters The parameters of the query, which this adds to.
	 * @return The condition, "TRUE" for no criteria.
	 */
	public String getWhereClause(Map<String, Object> parameters)
	{
		if (m_criteria.isEmpty())
			return "TRUE";
		List<String> conditions = new ArrayList<>();
		for (Criterion criterion : m_criteria)
		{
			String column = criterion.getMetaData().getFieldName().toLowerCase(Locale.ROOT);
			String name = "sc" + parameters.size();
			while (parameters.containsKey(name) || parameters.containsKey(name + "_1"))
				name = name + "x";
			conditions.add(getCondition(criterion, column, name, parameters));
			for (Map.Entry<String, Object> value : criterion.getExtendedValues().entrySet())
				parameters.put(name + "_" + value.getKey(), value.getValue());
		}
		return "(" + String.join(" " + m_operator + " ", conditions) + ")";
	}

	private static String getCondition(Criterion criterion, String column, String name, Map<String, Object> parameters)
	{
		List<String> values = criterion.getValues();
		String first = values.isEmpty() ? null : values.get(0);
		switch (criterion.getOperator())
		{
			case IS:
				parameters.put(name, first);
				return column + " = :" + name;
			case IS_NOT:
				parameters.put(name, first);
				return "(" + column + " IS NULL OR " + column + " <> :" + name + ")";
			case IN:
				parameters.put(name, new ArrayList<>(values));
				return column + " IN (:" + name + ")";
			case CONTAINS:
				parameters.put(name, "%" + first.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
				return "LOWER(" + column + ") LIKE LOWER(:" + name + ")";
			case IN_RANGE:
				parameters.put(name, first);
				parameters.put(name + "_1", values.size() > 1 ? values.get(1) : first);
				// addresses compare as addresses, not as text ("10.0.0.10" is not between "10.0.0.1" and "10.0.0.9")
				if (criterion.getMetaData().getType() == MetaDataType.IP_ADDRESS)
					return "CAST(" + column + " AS inet) BETWEEN CAST(:" + name + " AS inet) AND CAST(:" + name + "_1 AS inet)";
				return column + " BETWEEN :" + name + " AND :" + name + "_1";
			case EARLIER_THAN:
				parameters.put(name, daysAgo(first));
				return column + " < :" + name;
			case WITHIN_THE_LAST:
				parameters.put(name, daysAgo(first));
				return column + " >= :" + name;
			case ON_OR_AFTER:
				parameters.put(name, Timestamp.valueOf(parseDate(first).atStartOfDay()));
				return column + " >= :" + name;
			default:
				throw new IllegalArgumentException("Unsupported operator: " + criterion.getOperator());
		}
	}

	private static Timestamp daysAgo(String days)
	{
		return Timestamp.valueOf(LocalDateTime.now().minusDays(Long.parseLong(days.trim())));
	}

	private static LocalDate parseDate(String date)
	{
		try
		{
			return LocalDate.parse(date.trim());
		}
		catch (DateTimeParseException exception)
		{
			return LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
		}
	}

	public boolean isEmpty()
	{
		return m_criteria.isEmpty();
	}

	/**
	 * @return The JSON form of the criteria.
	 */
	@JsonValue
	public ObjectNode getJson()
	{
		ObjectNode json = JsonNodeFactory.instance.objectNode();
		json.put("operator", m_operator);
		m_criteria.forEach(criterion -> json.withArray("criteria").add(criterion.toJson()));
		json.withArray("criteria");
		return json;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof SearchCriteria && m_operator.equals(((SearchCriteria) other).m_operator)
			&& m_criteria.equals(((SearchCriteria) other).m_criteria);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_operator, m_criteria);
	}

	@Override
	public String toString()
	{
		return getJson().toString();
	}
}
