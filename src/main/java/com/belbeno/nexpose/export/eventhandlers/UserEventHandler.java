/*
 * Turns user events into UserDocument exports, built from the AppUser carried by the event rather
 * than from a lookup of the user. validateEvent requires non-null silo and user IDs.
 * transformEvent sets the status from the event action and calls mapUser, which reads the user's
 * access config for the silo from UserRepository. The entity ID generator and user repository come
 * through setters and must be set before transformation. useDocumentCache is not overridden here,
 * so the base class's setting applies.
 */
package com.belbeno.nexpose.export.eventhandlers;

import com.google.common.eventbus.Subscribe;
import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.user.UserDocument;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.privilege.PrivilegeID;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.events.domain.UserEvent;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeEventTransformationException;
import com.belbeno.nexpose.export.NexposeEventValidationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles {@link UserEvent} events, by transforming into a {@link UserDocument}.
 */
public class UserEventHandler extends DocumentEventHandler<UserEvent, UserDocument, UserID> {
  /**
   * Supplies the SSO ID, derived from the login name, for every document mapUser returns.
   */
  private IEntityIDGenerator entityIdGenerator;

  /** User Repository. */
  private UserRepository m_userRepository;

  public void setUserRepository(UserRepository userRepository) {
    this.m_userRepository = userRepository;
  }

  @Subscribe
  public void onUserEvent(UserEvent event) {
    handleEvent(event);
  }

  public void setEntityIDGenerator(IEntityIDGenerator generator) {
    this.entityIdGenerator = generator;
  }

  @Override
  public void validateEvent(UserEvent event) throws NexposeEventValidationException {
    SiloID siloID = event.getSiloID();
    UserID userID = event.getUniqueID();
    if (siloID == null || siloID.getID() == null) {
      throw new NexposeEventValidationException("UserEvent validation failed: " +
          "invalid SiloID=[" + siloID + "]");
    } else if (userID == null || userID.getID() == null) {
      throw new NexposeEventValidationException("UserEvent validation failed: " +
          "invalid UserID=[" + userID + "]");
    }
  }

  @Override
  public UserDocument transformEvent(UserEvent event) throws NexposeEventTransformationException {
    String siloId = (String) event.getSiloID().getID();
    // The user ID must be an Integer and the silo ID a String. These casts run before the try, so
    // a mismatch is not wrapped.
    int userId = (Integer) event.getUniqueID().getID();

    BaseDocument.Status action = ACTION_TO_STATUS_MAP.get(event.getEventAction());
    UserDocument userDocument = initializeDocument(userId, siloId, action, event.getEventTimestamp(), new UserDocument());

    try {
      return mapUser(userDocument, event.getUser(), event.getSiloID());
    } catch (Exception e) {
      throw new NexposeEventTransformationException("Unable to transform UserEvent", e);
    }
  }

  @Override
  protected EventType getHandledDocumentType() {
    return EventType.USER;
  }

  private UserDocument mapUser(UserDocument userDocument, AppUser user, SiloID siloId) {
    // Without an access config for this silo, only the name, email, active flag and SSO ID are
    // set, and the site, group and role fields stay as initialized. Active is the negation of the
    // disabled flag.
    SiloAccessConfig siloAccessConfig = m_userRepository.getSiloAccessConfig(user.getID(), siloId);
    if (siloAccessConfig == null) {
      // The user doesn't have access to the current silo. Just provide the basic user attributes.
      return userDocument.withUserName(user.getLoginName())
          .withFullName(user.getFullName())
          .withEmail(user.getEmail())
          .withActive(!user.isDisabled())
          .withSsoId(entityIdGenerator.generateUserEntityId(user.getLoginName()));
    }
    // Each site and asset group ID is cast to long and turned into a UUID with the console UUID
    // and silo; for example, site 7 becomes 7L for SITE.generateUUID. The allSites and allGroups
    // flags are copied separately from these sets.
    return userDocument.withUserName(user.getLoginName())
        .withFullName(user.getFullName())
        .withEmail(user.getEmail())
        .withActive(!user.isDisabled())
        .withSsoId(entityIdGenerator.generateUserEntityId(user.getLoginName()))
        .withAllSites(siloAccessConfig.isAllSites())
        .withSites(siloAccessConfig.getSites().stream()
            .map(siteId -> EventType.SITE.generateUUID(m_consoleUUID, (String) siloId.getID(), (long) siteId))
            .collect(Collectors.toSet()))
        .withAllGroups(siloAccessConfig.isAllGroups())
        .withAssetGroups(siloAccessConfig.getGroups().stream()
            .map(assetGroupId -> EventType.ASSET_GROUP.generateUUID(m_consoleUUID, (String) siloId.getID(), (long) assetGroupId))
            .collect(Collectors.toSet()))
        .withRoles(mapRoles(siloAccessConfig.getRole()));
  }

  /**
   * Builds document roles from the role's privileges, and a null role gives an empty immutable
   * set. VIEW is split by scope: it yields VIEW_SITE when the site privileges hold VIEW and
   * VIEW_ASSET_GROUP when the group privileges do, so it can produce both or neither. Every other
   * privilege is looked up through RoleName.fromValue on its enum name. For example, VIEW in the
   * site privileges plus one other privilege gives VIEW_SITE and that privilege's role.
   */
  private Set<com.belbeno.document.user.Role> mapRoles(Role role) {
    if (role == null) {
      return Collections.emptySet();
    }
    Set<com.belbeno.document.user.Role> roles = new HashSet<>();
    for (PrivilegeID privilegeID : role.getPrivilegeIDs()) {
      if (privilegeID == PrivilegeID.VIEW) {
        if (role.getSitePrivileges().getPrivileges().contains(privilegeID)) {
          roles.add(new com.belbeno.document.user.Role()
              .withRoleName(com.belbeno.document.user.Role.RoleName.VIEW_SITE));
        }
        if (role.getGroupPrivileges().getPrivileges().contains(privilegeID)) {
          roles.add(new com.belbeno.document.user.Role()
              .withRoleName(com.belbeno.document.user.Role.RoleName.VIEW_ASSET_GROUP));
        }
      } else {
        roles.add(new com.belbeno.document.user.Role()
            .withRoleName(com.belbeno.document.user.Role.RoleName.fromValue(privilegeID.name())));
      }
    }
    return roles;
  }

}
