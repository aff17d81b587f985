package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.asset.group.AssetGroupResourceController;
import com.belbeno.nexpose.nsc.api.site.SiteResourceController;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.resource.Discoverable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * User resource controller: a user, and the sites, asset groups and privileges that it has.
 */
@PublicAPI
public class UserResourceController extends URLVersionedController<APIVersion> {

	@Autowired
	private UserService m_userService;

	@Autowired
	private AssetGroupRepository m_assetGroupRepository;

	@Autowired
	private UserResourceFactory m_userResourceFactory;

	@Autowired
	public UserResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
		super(linkBuilderFactory);
	}

	@RequestMapping(value = "/users/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Discoverable("User")
	@Supported(from = APIVersion.V3)
	public UserResource getUser(@PathVariable("id") UserID userID) {
		return m_userResourceFactory.newInstance(resourceMustExist(userID, m_userService.getUser(userID)),
				user -> self(linkThat(invokes(UserResourceController.class).getUser(userID))));
	}

	@RequestMapping(value = "/users/{id}/sites", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public ReferencesResource<SiteID> getUserSites(@PathVariable("id") UserID userID) {
		resourceMustExist(userID, m_userService.getUser(userID));
		return new ReferencesResource<>(m_userService.getSites(userID),
				self(linkThat(invokes(UserResourceController.class).getUserSites(userID))),
				id -> linkThat(invokes(SiteResourceController.class).getSite(id)).withRel("Site"),
				Comparator.comparing(SiteID::getID));
	}

	@RequestMapping(value = "/users/{id}/asset_groups", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public ReferencesResource<AssetGroupID> getUserAssetGroups(@PathVariable("id") UserID userID) {
		resourceMustExist(userID, m_userService.getUser(userID));
		// The asset groups of a user are those that it may see, as its sites are.
		Collection<AssetGroupID> assetGroupIDs = new ArrayList<>();
		for (IdentifiableAssetGroup assetGroup : m_assetGroupRepository.getAssetGroupsByUserID(userID, false)) {
			assetGroupIDs.add(assetGroup.getID());
		}
		return new ReferencesResource<>(assetGroupIDs,
				self(linkThat(invokes(UserResourceController.class).getUserAssetGroups(userID))),
				id -> linkThat(invokes(AssetGroupResourceController.class).getAssetGroup(id)).withRel("Asset Group"),
				Comparator.comparing(AssetGroupID::getID));
	}

	/**
	 * @return whether the user has each privilege, by privilege name.
	 */
	@RequestMapping(value = "/users/{id}/privileges", method = {RequestMethod.GET, RequestMethod.HEAD})
	@Supported(from = APIVersion.V3)
	public Map<String, Boolean> getUserPrivileges(@PathVariable("id") UserID userID) {
		resourceMustExist(userID, m_userService.getUser(userID));
		return m_userService.getUserPrivileges(userID);
	}

}
