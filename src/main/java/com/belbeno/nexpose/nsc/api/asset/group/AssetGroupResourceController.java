/*
 * Exposes asset groups over a versioned REST API: listing, creating, reading, replacing and
 * deleting groups, and reading or replacing their assets, tags, users and search criteria. Read
 * handlers fetch data through AssetGroupService and wrap it in hypermedia resources; each link is
 * built by naming the target handler method through invokes and linkThat. Most modifying handlers
 * look the group up, edit the returned object in memory, write the whole group back with
 * updateAssetGroup, and turn a false result into AssetGroupServiceException. Static groups carry
 * an explicit asset list and dynamic groups carry search criteria: the assets PUT accepts only
 * static groups, and the search_criteria PUT accepts only dynamic ones.
 */
package com.belbeno.nexpose.nsc.api.asset.group;

import com.fasterxml.jackson.databind.JsonNode;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assetgroups.AssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.asset.AssetResourceController;
import com.belbeno.nexpose.nsc.api.tags.TagResourceController;
import com.belbeno.nexpose.nsc.api.user.UserResourceController;
import com.belbeno.nexpose.tags.TagService;
import com.belbeno.spring.hateoas.resource.ReferenceResource;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This is the Asset Group Controller. It handles all REST API calls directed to the AssetGroup resource.
 */
@PublicAPI
public class AssetGroupResourceController extends URLVersionedController<APIVersion> {

    /**
     * Turns a page of groups from the service into a PagedResources, using the resource factory
     * for each element and a per-element self link.
     */
    @Autowired
    private RESTPagedResourcesAssembler<IdentifiableAssetGroup> m_assembler;

    /**
     * Converts an IdentifiableAssetGroup into the AssetGroupResource sent to clients, for both the
     * paged list and the single-group GET.
     */
    @Autowired
    private AssetGroupResourceFactory m_assetGroupResourceFactory;

    /**
     * Source of every group read and write in this controller; modifying handlers depend on its
     * updateAssetGroup returning false rather than silently ignoring a failed write.
     */
    @Autowired
    private AssetGroupService m_assetGroupService;

    /**
     * Used only by updateAssetGroupTags, to resolve the submitted numeric tag IDs into tag objects
     * that carry a type.
     */
    @Autowired
    private TagService m_tagService;

    /**
     * The factory goes to URLVersionedController; the self, linkThat and invokes helpers used by
     * every handler come from that base class, not from this file.
     */
    @Autowired
    public AssetGroupResourceController(URLVersionLinkBuilderFactory<APIVersion> apiVersionURLVersionLinkBuilderFactory) {
        super(apiVersionURLVersionLinkBuilderFactory);
    }

    /**
     * Answers OPTIONS on the collection with 204, an Allow header and a Supports header; this is
     * the only OPTIONS handler that advertises PAGE and SORT as well as VIEW, matching the paged
     * GET below.
     */
    @RequestMapping(value ="/asset_groups", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroups")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupsOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.GET,
                HttpMethod.HEAD,
                HttpMethod.POST)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW, SupportsFeatures.PAGE, SupportsFeatures.SORT))
                .build();
    }

    @RequestMapping(value = "/asset_groups", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<AssetGroupResource> getAssetGroups(@RequestParam(value = "type", required = false) String type, @PageableDefault Pageable pageable) {
        // The check lowercases only for comparison, so "Static" or "DYNAMIC" pass while "all" is
        // rejected; the service still receives the string exactly as sent. A missing type skips
        // the check and is passed on as null.
        if (null != type && !Arrays.asList(new String[]{"static", "dynamic"}).contains(type.toLowerCase())) {
            throw new IllegalArgumentException("Valid values for type are: \"static\" and \"dynamic\"");
        }
        // Each element's self link points at getAssetGroup with that element's ID, so list entries
        // and single reads share one URL form.
        return m_assembler.toResource(m_assetGroupService.getAssetGroups(type, pageable),
                m_assetGroupResourceFactory,
                assetGroup -> self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroup.getID()))));
    }

    @RequestMapping(value = "/asset_groups", method = RequestMethod.POST)
    @Supported(from = APIVersion.EXPERIMENTAL)
    @ResponseStatus(HttpStatus.CREATED)
    public ReferenceResource<AssetGroupID> createAssetGroup(@RequestBody AssetGroupForm assetGroupForm) throws AssetGroupServiceException {
        // Validation runs before assemble, so assemble only ever sees a form that validate
        // accepted; any exception from validate ends the request before anything is stored.
        assetGroupForm.validate();
        AssetGroup assetGroup = assetGroupForm.assemble();
        // The branch chooses the service overload: a dynamic group goes through
        // createAssetGroup(assetGroup), otherwise createAssetGroup(assetGroup, searchCriteria) is
        // called with the form's criteria. Both branches return the new ID with a self link to
        // this POST and a link with rel "AssetGroup" to the created group's GET.
        if (assetGroup.isDynamic()) {
            return new ReferenceResource<>(
                    m_assetGroupService.createAssetGroup(assetGroup),
                    self(linkThat(invokes(AssetGroupResourceController.class).createAssetGroup(assetGroupForm))),
                    assetGroupResourceID -> linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroupResourceID)).withRel("AssetGroup")
            );
        } else {
            // Same response shape as the dynamic branch; only the service call differs.
            return new ReferenceResource<>(
                    m_assetGroupService.createAssetGroup(assetGroup, assetGroupForm.getSearchCriteria()),
                    self(linkThat(invokes(AssetGroupResourceController.class).createAssetGroup(assetGroupForm))),
                    assetGroupResourceID -> linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroupResourceID)).withRel("AssetGroup")
            );
        }
    }

    /**
     * OPTIONS for a single group lists PUT and DELETE as well as reads; the path ID is bound but
     * not used to look anything up.
     */
    @RequestMapping(value = "/asset_groups/{id}", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroup")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupOptions(@PathVariable("id") AssetGroupID assetGroupID) {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.GET,
                HttpMethod.HEAD,
                HttpMethod.PUT,
                HttpMethod.DELETE)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    @RequestMapping(value = "/asset_groups/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public AssetGroupResource getAssetGroup(@PathVariable("id") AssetGroupID assetGroupResourceID) {
        // The service lookup result passes through resourceMustExist before use, and the same
        // pattern is repeated by most handlers below.
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // The self link is built from the path ID rather than from the loaded group's ID.
        return m_assetGroupResourceFactory.newInstance(assetGroup, assetGroupResource -> self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroupResourceID))));
    }

    /**
     * Replaces the whole group: the form is assembled without a call to validate, and the group
     * takes its ID from the path, so an ID inside the body plays no part.
     */
    @RequestMapping(value = "/asset_groups/{id}", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferenceResource<AssetGroupID> updateAssetGroup(@RequestBody AssetGroupForm assetGroupForm, @PathVariable("id") AssetGroupID assetGroupID) throws AssetGroupServiceException {
        AssetGroup assetGroup = assetGroupForm.assemble();
        // Wrapping with the path ID is what makes updateAssetGroup target an existing group
        // instead of creating one.
        IdentifiableAssetGroup updatedAssetGroup = new IdentifiableAssetGroup(assetGroupID, assetGroup);
        // A false result from the service becomes AssetGroupServiceException, so the client never
        // receives a reference for an update that was not stored.
        if (m_assetGroupService.updateAssetGroup(updatedAssetGroup)) {
            return new ReferenceResource<>(updatedAssetGroup.getID(),
                    self(linkThat(invokes(AssetGroupResourceController.class).updateAssetGroup(assetGroupForm, assetGroupID))),
                    assetGroupResourceID -> linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(assetGroupResourceID)).withRel("AssetGroup"));
        } else {
            // Thrown only on the false result; exceptions raised inside the service pass through
            // unchanged.
            throw new AssetGroupServiceException("Could not update asset group.");
        }
    }

    /**
     * Deletes by ID and answers 204; no lookup happens first, so what happens for an unknown ID
     * depends entirely on removeAssetGroup.
     */
    @RequestMapping(value = "/asset_groups/{id}", method = RequestMethod.DELETE)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> deleteAssetGroup(@PathVariable("id") AssetGroupID assetGroupID) throws AssetGroupServiceException {
        m_assetGroupService.removeAssetGroup(assetGroupID);
        return ResponseEntity.<Void>noContent().build();
    }

    /**
     * OPTIONS for the asset list; PUT here replaces the list, and single assets are removed
     * through the assets/{assetID} path instead.
     */
    @RequestMapping(value = "/asset_groups/{id}/assets", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupAssets")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupAssetsOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.GET,
                HttpMethod.HEAD,
                HttpMethod.PUT)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    @RequestMapping(value = "/asset_groups/{id}/assets", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<AssetID> getAssetGroupAssets(@PathVariable("id") AssetGroupID assetGroupResourceID) {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // Asset IDs are fetched with the ID of the loaded group; each is linked to
        // AssetResourceController.getAsset with rel "Asset" and ordered by numeric ID through
        // TypeSafeID::getID.
        List<AssetID> assetIDs = m_assetGroupService.getAssets(assetGroup.getID());
        return new ReferencesResource<>(assetIDs,
                self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroupAssets(assetGroupResourceID))),
                assetResourceID -> linkThat(invokes(AssetResourceController.class).getAsset(assetResourceID)).withRel("Asset"),
                Comparator.comparing(TypeSafeID::getID));
    }

    /**
     * Replaces a static group's asset list with the submitted IDs, for example [5, 5, 7] becomes
     * the set {5, 7}; an empty list leaves the group with no assets.
     */
    @RequestMapping(value = "/asset_groups/{id}/assets", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<AssetID> updateAssetGroupAssets(@PathVariable("id") AssetGroupID assetGroupResourceID, @RequestBody List<Long> assetIDs) throws AssetGroupServiceException {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // Only static groups take an explicit list; a dynamic group is rejected with
        // IllegalArgumentException before anything changes.
        if (!assetGroup.isDynamic()) {
            // Clearing first makes this a replace, not a merge: assets not in the body are
            // dropped, and the set collected on the next line removes duplicate IDs.
            assetGroup.clearAssets();
            assetGroup.loadAssets(assetIDs.stream().map(AssetID::new).collect(Collectors.toSet()));
            // The response lists the group's assets as held after loadAssets, sorted by ID, each
            // linked to its asset resource.
            if (m_assetGroupService.updateAssetGroup(assetGroup)) {
                return new ReferencesResource<>(assetGroup.getAssets(),
                        self(linkThat(invokes(AssetGroupResourceController.class).updateAssetGroupAssets(assetGroupResourceID, assetIDs))),
                        assetID -> linkThat(invokes(AssetResourceController.class).getAsset(assetID)).withRel("Asset"),
                        Comparator.comparing(TypeSafeID::getID));
            } else {
                throw new AssetGroupServiceException("Failed to update the asset group's assets.");
            }
        } else {
            throw new IllegalArgumentException("Please update the search criteria for dynamic asset groups to change it's assets.");
        }
    }

    /**
     * OPTIONS for search criteria lists only OPTIONS and PUT; the criteria can be replaced here
     * but not read.
     */
    @RequestMapping(value = "/asset_groups/{id}/search_criteria", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupSearchCriteria")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupSearchCriteriaOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.PUT)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    /**
     * Replaces the search criteria of a dynamic group with the raw JSON body, keeping the existing
     * criteria ID.
     */
    @RequestMapping(value = "/asset_groups/{id}/search_criteria", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<AssetID> setAssetGroupSearchCriteria(@PathVariable("id") AssetGroupID assetGroupResourceID, @RequestBody JsonNode searchJSON) throws AssetGroupServiceException {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        if (assetGroup.isDynamic()) {
            // The criteria ID can be taken only from an IdentifiableSearchCriteria; any other
            // criteria type, or a null one, leaves the ID null.
            SearchCriteriaID searchCriteriaID = null;
            SearchCriteria searchCriteria = assetGroup.getSearchCriteria();

            if (searchCriteria instanceof IdentifiableSearchCriteria) {
                searchCriteriaID = ((IdentifiableSearchCriteria)searchCriteria).getID();
            }

            // Without an existing ID there is nothing to overwrite, so the request fails with
            // AssetGroupServiceException and the group is left untouched.
            if (null == searchCriteriaID) {
                throw new AssetGroupServiceException("This should be unreachable. Something really bad happened.");
            } else {
                // The new criteria reuses the old ID and stores the JSON body as text via
                // toString, so the updated group still points at the same criteria record.
                assetGroup.setSearchCriteria(new IdentifiableSearchCriteria(searchCriteriaID, searchJSON.toString()));
                if (m_assetGroupService.updateAssetGroup(assetGroup)) {
                    // The response lists the assets the group object holds after the update,
                    // sorted by ID and linked like the assets GET.
                    return new ReferencesResource<>(assetGroup.getAssets(),
                            self(linkThat(invokes(AssetGroupResourceController.class).setAssetGroupSearchCriteria(assetGroupResourceID, searchJSON))),
                            assetID -> linkThat(invokes(AssetResourceController.class).getAsset(assetID)).withRel("Asset"),
                            Comparator.comparing(TypeSafeID::getID));
                } else {
                    throw new AssetGroupServiceException("Failed to update the asset group's assets.");
                }
            }
        } else {
            // Static groups are refused here, the reverse of the rule in updateAssetGroupAssets.
            throw new IllegalArgumentException("Please update the assets for static asset groups to change it's assets.");
        }
    }

    /**
     * OPTIONS for a single asset inside a group allows only DELETE.
     */
    @RequestMapping(value = "/asset_groups/{id}/assets/{assetID}", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupAsset")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupAssetOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.DELETE)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    /**
     * Removes one asset from the group and answers 204. There is no static or dynamic check here,
     * and an asset ID that is not in the group still leads to an update and a 204.
     */
    @RequestMapping(value = "/asset_groups/{id}/assets/{assetID}", method = RequestMethod.DELETE)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> removeAssetGroupAsset(@PathVariable("id") AssetGroupID assetGroupResourceID, @PathVariable("assetID") AssetID assetID) throws AssetGroupServiceException {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));

        // A null asset collection is skipped instead of dereferenced, and the group is still
        // written back.
        if(null != assetGroup.getAssets()) {
            // removeIf drops every element equal to the path's asset ID from the collection that
            // getAssets returns.
            assetGroup.getAssets().removeIf(assetID::equals);
        }

        if(m_assetGroupService.updateAssetGroup(assetGroup)) {
            return ResponseEntity.<Void>noContent().build();
        } else {
            throw new AssetGroupServiceException("Failed to update the asset group's assets.");
        }
    }

    /**
     * OPTIONS for the tag list; PUT replaces the group's tags and single tags are removed through
     * tags/{tagID}.
     */
    @RequestMapping(value = "/asset_groups/{id}/tags", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupTags")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupTagsOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.GET,
                HttpMethod.HEAD,
                HttpMethod.PUT)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    @RequestMapping(value = "/asset_groups/{id}/tags", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<IdentifiableTag> getAssetGroupTags(@PathVariable("id") AssetGroupID assetGroupResourceID) {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // Tags come back as full IdentifiableTag objects, so the link takes each tag's ID and the
        // ordering compares IdentifiableTag::getID.
        Collection<IdentifiableTag> tags = m_assetGroupService.getTags(assetGroup.getID());
        return new ReferencesResource<>(tags,
                self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroupTags(assetGroupResourceID))),
                tagResource -> linkThat(invokes(TagResourceController.class).getTag(tagResource.getID())).withRel("Tag"),
                Comparator.comparing(IdentifiableTag::getID));
    }

    /**
     * Replaces the group's tags with the submitted tag IDs, regrouped by each tag's type.
     */
    @RequestMapping(value = "/asset_groups/{id}/tags", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<TagID> updateAssetGroupTags(@PathVariable("id") AssetGroupID assetGroupResourceID, @RequestBody List<Integer> sTagIDs) throws AssetGroupServiceException {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // Loading an empty map resets the tags, so any tag not in the body is dropped.
        assetGroup.loadTags(new HashMap<>());
        // Only tags that the tag service returns for the submitted IDs are added, each under the
        // type reported by the tag service.
        m_tagService.getTagsByIDs(sTagIDs.stream().map(TagID::new).collect(Collectors.toList())).forEach(tag -> {
            assetGroup.addTag(tag.getID(), tag.getType());
        });

        if(m_assetGroupService.updateAssetGroup(assetGroup)) {
            // The response lists the group's tag IDs after the reload, sorted by ID, each linked
            // to TagResourceController.getTag with rel "Tag".
            return new ReferencesResource<>(assetGroup.getTags(),
                    self(linkThat(invokes(AssetGroupResourceController.class).updateAssetGroupTags(assetGroupResourceID, sTagIDs))),
                    tagID -> linkThat(invokes(TagResourceController.class).getTag(tagID)).withRel("Tag"),
                    Comparator.comparing(TypeSafeID::getID));
        } else {
            throw new AssetGroupServiceException("Failed to update the asset group's assets.");
        }
    }

    /**
     * OPTIONS for a single tag inside a group allows only DELETE.
     */
    @RequestMapping(value = "/asset_groups/{id}/tags/{tagID}", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupTag")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupTagOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.DELETE)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    @RequestMapping(value = "/asset_groups/{id}/tags/{tagID}", method = RequestMethod.DELETE)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> removeAssetGroupTag(@PathVariable("id") AssetGroupID assetGroupResourceID, @PathVariable("tagID") TagID tagID) throws AssetGroupServiceException {
        // This handler does its own null check and throws AssetGroupServiceException naming the
        // ID, instead of using resourceMustExist as most other handlers do.
        IdentifiableAssetGroup assetGroup = m_assetGroupService.getAssetGroup(assetGroupResourceID, true);
        if(null == assetGroup) {
            throw new AssetGroupServiceException("The asset group " + assetGroupResourceID + " does not exist.");
        }

        // Tags are held as a map from tag type to a set of tag IDs, so one tag ID may sit under
        // several types.
        Map<String, Set<TagID>> tagTypeToTagID = assetGroup.getTagsByType();
        if(null != assetGroup.getTagsByType()) {
            // Every type's set is scanned because the path gives only the tag ID, not its type;
            // sets that become empty stay in the map.
            for(Map.Entry<String, Set<TagID>> stringSetEntry : tagTypeToTagID.entrySet()) {
                stringSetEntry.getValue().removeIf(tagID::equals);
            }
        }

        // The edited group is written back whole, and a tag ID that was never present still gives
        // 204 once the update succeeds.
        if(m_assetGroupService.updateAssetGroup(assetGroup)) {
            return ResponseEntity.<Void>noContent().build();
        } else {
            throw new AssetGroupServiceException("Failed to update the asset group's assets.");
        }
    }

    /**
     * OPTIONS for the user list; the path ID is bound but not used.
     */
    @RequestMapping(value = "/asset_groups/{id}/users", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupUsers")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupUsersOptions(@PathVariable("id") AssetGroupID assetGroupResourceID) {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.GET,
                HttpMethod.HEAD,
                HttpMethod.PUT)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    @RequestMapping(value = "/asset_groups/{id}/users", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<UserID> getAssetGroupUsers(@PathVariable("id") AssetGroupID assetGroupResourceID) {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // User IDs are fetched with the ID of the loaded group, sorted by numeric ID and each
        // linked to UserResourceController.getUser with rel "User".
        List<UserID> users = m_assetGroupService.getUsers(assetGroup.getID());
        return new ReferencesResource<>(users,
                self(linkThat(invokes(AssetGroupResourceController.class).getAssetGroupUsers(assetGroupResourceID))),
                userResourceID -> linkThat(invokes(UserResourceController.class).getUser(userResourceID)).withRel("User"),
                Comparator.comparing(TypeSafeID::getID));
    }

    /**
     * Replaces the group's user list with the submitted user IDs.
     */
    @RequestMapping(value = "/asset_groups/{id}/users", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferencesResource<UserID> updateAssetGroupUsers(@PathVariable("id") AssetGroupID assetGroupResourceID, @RequestBody List<Integer> userIDs) throws AssetGroupServiceException {
        IdentifiableAssetGroup assetGroup = resourceMustExist(assetGroupResourceID, m_assetGroupService.getAssetGroup(assetGroupResourceID, true));
        // Clearing before loading makes this a full replace; users left out of the body lose their
        // place in the group.
        assetGroup.clearUsers();

        // Collecting to a set merges duplicates, so [3, 3, 9] stores two users; the response lists
        // the group's users after loadUsers.
        Set<UserID> userIDSet = userIDs.stream().map(UserID::new).collect(Collectors.toSet());
        assetGroup.loadUsers(userIDSet);
        if(m_assetGroupService.updateAssetGroup(assetGroup)) {
            return new ReferencesResource<>(assetGroup.getUsers(),
                    self(linkThat(invokes(AssetGroupResourceController.class).updateAssetGroupUsers(assetGroupResourceID, userIDs))),
                    userID -> linkThat(invokes(UserResourceController.class).getUser(userID)).withRel("User"),
                    Comparator.comparing(TypeSafeID::getID));
        } else {
            throw new AssetGroupServiceException("Failed to update the asset group's assets.");
        }
    }

    /**
     * OPTIONS for a single user inside a group allows only DELETE.
     */
    @RequestMapping(value = "/asset_groups/{id}/users/{userID}", method = RequestMethod.OPTIONS)
    @Discoverable("AssetGroupUser")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getAssetGroupUserOptions() {
        return ResponseEntity.noContent().allow(
                HttpMethod.OPTIONS,
                HttpMethod.DELETE)
                .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW))
                .build();
    }

    /**
     * Mapped to DELETE: it removes the path's user ID from the group and answers 204.
     */
    @RequestMapping(value = "/asset_groups/{id}/users/{userID}", method = RequestMethod.DELETE)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> addAssetGroupUser(@PathVariable("id") AssetGroupID assetGroupID, @PathVariable("userID") UserID userID) throws AssetGroupServiceException {
        // Like removeAssetGroupTag, a missing group is caught by an explicit null check that
        // throws AssetGroupServiceException.
        IdentifiableAssetGroup assetGroup = m_assetGroupService.getAssetGroup(assetGroupID, true);
        if(null == assetGroup) {
            throw new AssetGroupServiceException("The asset group " + assetGroupID + " does not exist.");
        }

        // A null user collection is skipped; otherwise every entry equal to the user ID is
        // removed, and an absent user still leads to an update and a 204.
        if(null != assetGroup.getUsers()) {
            assetGroup.getUsers().removeIf(userID::equals);
        }

        if(m_assetGroupService.updateAssetGroup(assetGroup)) {
            return ResponseEntity.<Void>noContent().build();
        } else {
            throw new AssetGroupServiceException("Failed to update the asset group's assets.");
        }
    }
}
