package com.belbeno.nexpose.nsc.api.tags;

import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.asset.AssetResourceController;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;
import com.belbeno.spring.hateoas.resource.ReferenceResource;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;
import com.belbeno.validation.Validation;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@PublicAPI
public class TagResourceController extends URLVersionedController<APIVersion>
{
	@Autowired
	private RESTPagedResourcesAssembler<IdentifiableTag> m_assembler;

	@Autowired
	private TagResourceFactory m_tagResourceFactory;

	@Autowired
	private ITagService m_tagService;

	@Autowired
	public TagResourceController(final URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
	{
		super(linkBuilderFactory);
	}

	@RequestMapping(
		value = "/tags",
		method = RequestMethod.OPTIONS)
	@Discoverable("Tags")
	@Supported(from = APIVersion.EXPERIMENTAL)
	public ResponseEntity<Void> getTagsOptions()
	{
		return ResponseEntity
			.noContent()
			.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST, HttpMethod.DELETE)
			.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW, SupportsFeatures.PAGE, SupportsFeatures.SORT))
			.build();
	}

	/**
	 * Get all defined tags
	 *
	 * @param pageable A paging interface for splitting the results
	 * @return a paged resource of digest tag info
	 */
	@RequestMapping(
		value = "/tags",
		method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public PagedResources<TagResource> getTags(@PageableDefault final Pageable pageable)
	{
		// Each listed tag gets a self link to its own GET /tags/{id}.
		return m_assembler.toResource(m_tagService.getAllDefinedTags(pageable), m_tagResourceFactory, item -> self(linkThat(invokes(TagResourceController.class).getTag(item.getID()))));
	}

	/**
	 * Create Tag
	 *
	 * @param resource: a new resource that contains all information about a tag
	 * @return a @{ReferenceResource} type with a link to the resource
	 */
	@Supported(from = APIVersion.EXPERIMENTAL)
	@RequestMapping(
		value = "/tags",
		method = RequestMethod.POST)
	@ResponseStatus(value = HttpStatus.CREATED)
	public ReferenceResource<TagID> createTag(@RequestBody final TagResource resource)
		throws TagCycleException, TagServiceException, TagException
	{
		// validate() must run before assemble(), which reads m_type without a null check and would
		// fail on a missing type.
		final Tag tag = resource.validate().assemble();

		// tag name cannot be duplicated
		new Validation<>(this)
			.property("name").value(tag.getName())
			.not(m_tagService.doesTagNameExist(tag.getName(), null))
			.withMessage("tag.errorcode.tag_name_conflicts")
			.enforce();

		final Tag createdTag = m_tagService.createTag(tag);

		// The self link points back at this POST, and the reference link points to GET /tags/{id}
		// for the new ID.
		return new ReferenceResource<>(
			createdTag.getID(),
			self(linkThat(invokes(TagResourceController.class).createTag(resource))),
			id -> linkThat(invokes(TagResourceController.class).getTag(id)).withRel("Tag"));
	}

	/**
	 * DELETE a tag
	 *
	 * @param id tag id
	 * @return HttpStatus 204
	 */
	@Supported(from = APIVersion.EXPERIMENTAL)
	@RequestMapping(
		value = "/tags/{id}",
		method = RequestMethod.DELETE)
	public ResponseEntity<Void> deleteTag(@PathVariable("id") final TagID id)
		throws TagServiceException
	{
		// Checking existence first keeps an unknown ID from reaching removeTag.
		resourceMustExist(id, m_tagService.getTag(id));

		m_tagService.removeTag(id);

		return ResponseEntity
			.noContent()
			.build();
	}


	@RequestMapping(
		value = "/tags/{id}",
		method = RequestMethod.OPTIONS)
	@Discoverable("Tags")
	@Supported(from = APIVersion.EXPERIMENTAL)
	public ResponseEntity<Void> getTagOptions(@PathVariable("id") final TagID id)
	{
		return ResponseEntity
			.noContent()
			.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.PUT)
			.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
			.build();
	}

	/**
	 * Get a tag
	 *
	 * @param id the given tag id
	 * @return a resource contains details of a specific tag
	 */
	@RequestMapping(
		value = "/tags/{id}",
		method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public TagResource getTag(@PathVariable("id") final TagID id)
	{
		// An unknown ID fails in resourceMustExist instead of building a resource around null.
		return m_tagResourceFactory.newInstance(resourceMustExist(id, m_tagService.getTag(id)), item -> self(linkThat(invokes(TagResourceController.class).getTag(item.getID()))));
	}

	/**
	 * Update Tag
	 *
	 * @param resource: a tag resource contains modification
	 * @param id:       tag id to be updated
	 * @return a reference resource contains tag id and links to it
	 */
	@Supported(from = APIVersion.EXPERIMENTAL)
	@RequestMapping(
		value = "/tags/{id}",
		method = RequestMethod.PUT)
	public ReferenceResource<TagID> updateTag(@RequestBody final TagResource resource, @PathVariable("id") final TagID id)
		throws TagCycleException, TagServiceException, TagException
	{
		// The request is validated and assembled before the stored tag is loaded. Invalid input
		// therefore fails the same way whether or not the ID exists.
		final Tag modifiedTag = resource.validate().assemble();
		final IdentifiableTag orig = resourceMustExist(id, m_tagService.getTag(id));

		// type is not dependent on modification. tag type cannot be changed
		// tag name cannot be duplicated
		new Validation<>(this)
			.property("type").value(modifiedTag.getType()).verify(m_tagService.isTagTypeEqual(modifiedTag.getType(), orig.getType())).withMessage("tag.errorcode.tag_type_mismatch")
			.property("name").value(modifiedTag.getName()).not(m_tagService.doesTagNameExist(modifiedTag.getName(), orig.getID())).withMessage("tag.errorcode.tag_name_conflicts")
			.enforce();

		// update name
		orig.setName(modifiedTag.getName());

		// update risk modifier of a criticality tag or color of a custom tag
		m_tagService.updateTagColorAndRiskModifier(modifiedTag, orig);
		// update the actual tag
		m_tagService.updateTag(orig);

		// The ID is read back from the service after the update.
		return new ReferenceResource<>(
			m_tagService.getTag(id).getID(),
			self(linkThat(invokes(TagResourceController.class).updateTag(resource, id))),
			tagId -> linkThat(invokes(TagResourceController.class).getTag(tagId)).withRel("Tag"));
	}

	/**
	 * Options for the assets marked with a specific tag
	 *
	 * @param id tag ID
	 * @return the allowed methods and supported features
	 */
	@RequestMapping(
		value = "/tags/{id}/assets",
		method = RequestMethod.OPTIONS)
	@Discoverable("Assets With Tag")
	@Supported(from = APIVersion.EXPERIMENTAL)
	public ResponseEntity<Void> getAssetsOptions(@PathVariable("id") final TagID id)
	{
		return ResponseEntity
			.noContent()
			.allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
			.header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
			.build();
	}

	@RequestMapping(
		value = "/tags/{id}/assets",
		method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.EXPERIMENTAL)
	public ReferencesResource<AssetID> getAssets(@PathVariable("id") final TagID id)
	{
		// Without this check an unknown tag would return an empty asset list instead of failing.
		resourceMustExist(id, m_tagService.getTag(id));
		return new ReferencesResource<>(m_tagService.getAssetsForUser(id),
			self(linkThat(invokes(TagResourceController.class).getAssets(id))),
			assetId -> linkThat(invokes(AssetResourceController.class).getAsset(assetId)).withRel("Asset"),
			Comparator.comparing(TypeSafeID::getID));
	}
}
