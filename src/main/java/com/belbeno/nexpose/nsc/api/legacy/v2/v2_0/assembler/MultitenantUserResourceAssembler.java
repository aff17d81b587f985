package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MultitenantUserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloAccessConfigResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Converts between multi-tenant users with their silo accesses and their 2.0 API resources. The
 * password of a resource is not part of the user; the service takes it on its own.
 */
public class MultitenantUserResourceAssembler {

  public MultitenantUserResource toResource(AppUser user) {
    Objects.requireNonNull(user, "The user parameter cannot be null");
    MultitenantUserResource resource = new MultitenantUserResource();
    if (user.getID() != null) {
      resource.setUserID(user.getID().getID());
    }
    resource.setUserName(user.getLoginName());
    resource.setFullName(user.getFullName());
    resource.setEmail(user.getEmail());
    resource.setDisabled(user.isDisabled());
    resource.setSuperUser(user.isSuperUser());
    resource.setAuthenticatorType(user.getAuthType());
    resource.setAuthenticatorName(user.getAuthName());
    resource.setDefaultSiloID(user.getDefaultSiloID());
    Set<String> silos = new HashSet<String>();
    if (user.getSiloAccess() != null) {
      for (SiloID siloID : user.getSiloAccess()) {
        silos.add(siloID.getID());
      }
    }
    resource.setSilos(silos);
    resource.setSiloCount(silos.size());
    return resource;
  }

  /**
   * @param siloAccessConfigs the user's silo accesses.
   * @return their resources; the one of the user's default silo is marked as such.
   */
  public List<SiloAccessConfigResource> toResource(AppUser user, List<SiloAccessConfig> siloAccessConfigs) {
    List<SiloAccessConfigResource> resources = new ArrayList<SiloAccessConfigResource>();
    if (siloAccessConfigs != null) {
      for (SiloAccessConfig config : siloAccessConfigs) {
        SiloAccessConfigResource resource = new SiloAccessConfigResource();
        resource.setSiloID(config.getSiloID());
        resource.setRoleName(config.getRoleName());
        resource.setAllSites(config.isAllSites());
        resource.setSites(config.getSites());
        resource.setAllGroups(config.isAllGroups());
        resource.setGroups(config.getGroups());
        resource.setDefaultSilo(config.getSiloID() != null && config.getSiloID().equals(user.getDefaultSiloID()));
        resources.add(resource);
      }
    }
    return resources;
  }

  /**
   * @return the user (A) and its silo accesses (B). A user ID of 0 or less leaves the user
   *         without ID, as a new user.
   */
  public Pair<AppUser, List<SiloAccessConfig>> toUser(MultitenantUserResource resource) {
    Objects.requireNonNull(resource, "The user resource parameter cannot be null");
    AppUser user = new AppUser();
    if (resource.getUserID() > 0) {
      user.setID(new UserID(resource.getUserID()));
    }
    user.setLoginName(resource.getUserName());
    user.setFullName(resource.getFullName());
    user.setEmail(resource.getEmail());
    user.setDisabled(resource.isDisabled());
    user.setSuperUser(resource.isSuperUser());
    user.setAuth(resource.getAuthenticatorName(), resource.getAuthenticatorType());
    user.setDefaultSiloID(resource.getDefaultSiloID());

    List<SiloAccessConfig> siloAccessConfigs = new ArrayList<SiloAccessConfig>();
    Set<SiloID> siloAccess = new HashSet<SiloID>();
    for (SiloAccessConfigResource accessResource : resource.getSiloAccesses()) {
      // the role of the name, as the built-in roles that this API offers carry their IDs
      Role role = BuiltInRole.getBuiltinRole(accessResource.getRoleName());
      SiloAccessConfig config = new SiloAccessConfig(accessResource.getSiloID(), role == null ? new Role(accessResource.getRoleName()) : role);
      config.setAllSites(accessResource.isAllSites());
      for (Integer siteID : accessResource.getSites()) {
        config.addSite(siteID);
      }
      config.setAllGroups(accessResource.isAllGroups());
      for (Integer groupID : accessResource.getGroups()) {
        config.addGroup(groupID);
      }
      siloAccessConfigs.add(config);
      siloAccess.add(accessResource.getSiloID());
      if (accessResource.isDefaultSilo()) {
        user.setDefaultSiloID(accessResource.getSiloID());
      }
    }
    user.setSiloAccess(siloAccess);
    return new Pair<AppUser, List<SiloAccessConfig>>(user, siloAccessConfigs);
  }
}
