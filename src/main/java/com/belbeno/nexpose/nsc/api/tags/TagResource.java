/*
 * Serves as the JSON form of a tag in both directions. Getters read the wrapped IdentifiableTag
 * (m_object) for output, while setters fill separate request fields that only validation() and
 * assemble() read. Callers validate before assembling, since assemble() dereferences m_type and,
 * for criticality tags that have an ID, m_riskModifier. Type strings are compared
 * case-insensitively on input but exactly on output.
 */
package com.belbeno.nexpose.nsc.api.tags;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.util.Date;

public class TagResource extends APIIdentifiableResource<IdentifiableTag, TagID> implements IAssembler<Tag>, IValidatable<TagResource>
{
	/**
	 * Request values taken from the body; they are independent of m_object and stay null until
	 * their setter is called.
	 */
	private String m_name;

	private String m_type;

	private String m_color;

	private Double m_riskModifier;

	public TagResource()
	{
	}

	public TagResource(final IdentifiableTag resource, final ISelfLinkBuilder<IdentifiableTag> linkBuilder, final URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
	{
		super(resource, linkBuilder, linkBuilderFactory);
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("id")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	public TagID getTagID()
	{
		return m_object.getID();
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("name")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	public String getName()
	{
		return m_object.getName();
	}

	public TagResource setName(final String name)
	{
		m_name = name;
		return this;
	}

	@SuppressWarnings("Duplicates")
	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("type")
	@JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
	public LocalizedMessage getType()
	{
		// Only these four exact uppercase types are localized; any other value, including a
		// differently cased one, yields null.
		switch (m_object.getType())
		{
			case "CRITICALITY":
				return localize("tag.type.criticality");
			case "CUSTOM":
				return localize("tag.type.custom");
			case "LOCATION":
				return localize("tag.type.location");
			case "OWNER":
				return localize("tag.type.owner");
			default:
				return null;
		}
	}

	public TagResource setType(final String type)
	{
		m_type = type;
		return this;
	}

	@SuppressWarnings("Duplicates")
	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("source")
	@JsonView(APIViews.DetailsView.class)
	public LocalizedMessage getSource()
	{
		// Exactly "Built-in" maps to tag.source.builtin; every other source string maps to
		// tag.source.custom.
		return localize("tag.source." + (m_object.getSource().equals("Built-in") ? "builtin" : "custom"));
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("color")
	@JsonView(APIViews.DetailsView.class)
	public String getColor()
	{
		// Returns null when the stored code matches none of the known colors.
		return TagColorCodeResource.fromTagColorCode(m_object.getColor());
	}

	public TagResource setColor(final String color)
	{
		m_color = color;
		return this;
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("riskModifier")
	@JsonView(APIViews.DetailsView.class)
	public Object getRiskModifier()
	{
		// Only criticality tags expose their value as a risk modifier; every other type returns
		// null.
		return (m_object.getType().equals("CRITICALITY")) ? m_object.getValue() : null;
	}

	public TagResource setRiskModifier(final Double riskModifier)
	{
		m_riskModifier = riskModifier;
		return this;
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("creationDate")
	@JsonView(APIViews.DetailsView.class)
	public Object getCreationDate()
	{
		return m_object.getCreationDate();
	}

	@Supported(from = APIVersion.EXPERIMENTAL)
	@JsonProperty("creatorID")
	@JsonView(APIViews.DetailsView.class)
	public Object getCreatorID()
	{
		return m_object.getCreatorUserID();
	}

	@Override
	public Tag assemble()
	{

		// A resource backed by an existing tag keeps that tag's ID
		Tag tag = null;
		if (null != m_object && null != m_object.getID())
		{
			// The existing ID is kept; a criticality tag stores m_riskModifier as text, so 2.5
			// becomes "2.5", which requires the modifier to be set, while other types store the
			// name as the value.
			tag = new IdentifiableTag(
				this.getTagID(),
				m_name,
				m_type,
				(m_type.equalsIgnoreCase("CRITICALITY")) ? m_riskModifier.toString() : m_name,
				"CUSTOM",
				new UserID(Integer.MAX_VALUE),
				new Date(0));
		}
		else
		{
			// A new criticality tag starts with the value "0.0", ignoring any submitted risk
			// modifier.
			tag = new Tag(
				m_name,
				m_type,
				(m_type.equalsIgnoreCase("CRITICALITY")) ? "0.0" : m_name,
				"CUSTOM",
				new UserID(Integer.MAX_VALUE),
				new Date(0));
		}

		// Color applies only to custom tags; fromString returns null for unknown names, so this
		// depends on validation having already accepted m_color.
		if (m_type.equalsIgnoreCase("CUSTOM") && null != m_color)
		{
			tag.setColor(TagColorCodeResource.fromString(m_color).getColorCode());
		}

		return tag;
	}

	@Override
	public Validation<TagResource> validation()
	{
		// Name and type must be non-empty; a non-null type must be valid once uppercased, and for
		// a custom type a given color must resolve through fromString, so "Blue" passes but "teal"
		// fails.
		return new Validation<>(this)
			.property("name").value(m_name).isNotEmpty().withDefaultMessage()
			.property("type").value(m_type).isNotEmpty().withDefaultMessage()
				.and().when(m_type != null)
				.then(m_type != null && Tag.isValidType(m_type.toUpperCase())).verify(true).withMessage("tag.errorcode.invalid_tag_type")
				.and().when(m_type != null
					&& m_type.toUpperCase().equals("CUSTOM")
					&& m_color != null)
				.then(m_color).isEnum(TagColorCodeResource.class, TagColorCodeResource::fromString).withMessage("tag.errorcode.invalid_color_type");

	}
}
