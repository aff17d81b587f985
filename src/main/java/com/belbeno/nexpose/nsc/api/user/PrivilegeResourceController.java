/*
 * Serves the privilege endpoints: the full privilege list, one privilege, and the users who hold a
 * privilege, each with an OPTIONS companion. Privileges are PrivilegeResource constants rather
 * than stored data, so the list and single endpoints need no lookup; only the users endpoint
 * queries UserService. Path IDs bind to constants through String converters that this controller
 * registers after injection. The single-privilege response carries links only, pointing to itself
 * and to its users list.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.lang.Collections;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterRegistry;
import org.springframework.hateoas.ResourceSupport;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class PrivilegeResourceController extends URLVersionedController<APIVersion> {
    /**
     * Finds the users who hold a given privilege, keyed by that privilege's ID.
     */
    @Autowired private UserService           m_userService;
    /**
     * Conversion registry that receives the String/PrivilegeResource converters when the
     * controller starts.
     */
    @Autowired private ConverterRegistry     m_registry;

    @Autowired
    public PrivilegeResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        super(linkBuilderFactory);
    }

    @RequestMapping(value = "/privileges", method = RequestMethod.OPTIONS)
    @Discoverable("Privileges")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getPrivilegesOptions() {
        // Unlike the authentication endpoints, the Supports header here is built with no features;
        // the Allow header still lists only read methods.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features())
                             .build();
    }

    @RequestMapping(value = "/privileges", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<PrivilegeResource> getPrivileges() {
        // Sorts by the hyphenated wire name, so "all-permissions" comes first and
        // "approve-vulnerability-exceptions" follows, since 'l' sorts before 'p'. Each constant
        // serializes through @JsonValue as that same name.
        List<PrivilegeResource> permissions = Collections.listOf(PrivilegeResource.values()).stream().sorted(Comparator.comparing(PrivilegeResource::getName)).collect(Collectors.toList());
        return new Resources<>(permissions, self(linkThat(invokes(PrivilegeResourceController.class).getPrivileges())));
    }

    @RequestMapping(value = "/privileges/{id}", method = RequestMethod.OPTIONS)
    @Discoverable("Privilege")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getPrivilegeOptions(@PathVariable("id") PrivilegeResource id) {
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features())
                             .build();
    }

    @RequestMapping(value = "/privileges/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public ResourceSupport getPrivilege(@PathVariable("id") PrivilegeResource id) {
        // The response holds no privilege fields, only links: a self link and a link to the users
        // holding this privilege.
        ResourceSupport privilegeResource = new ResourceSupport();

        privilegeResource.add(selfLink());
        // The cast to URLVersionLinkBuilder exposes withRel, and the rel matches the Discoverable
        // label of the users OPTIONS mapping.
        privilegeResource.add(((URLVersionLinkBuilder) linkThat(invokes(PrivilegeResourceController.class).getUsersWithPrivilege(id)))
                              .withRel("Users With Privileges"));

        return privilegeResource;
    }

    @RequestMapping(value = "/privileges/{id}/users", method = RequestMethod.OPTIONS)
    @Discoverable("Users With Privileges")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getUsersWithPrivilegeOptions(@PathVariable("id") PrivilegeResource id) {
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features())
                             .build();
    }

    @RequestMapping(value = "/privileges/{id}/users", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public ReferencesResource<UserID> getUsersWithPrivilege(@PathVariable("id") PrivilegeResource id) {
        // Users are looked up by the internal Privilege ID behind the API constant, and only their
        // IDs are kept for the response.
        Collection<AppUser> users = m_userService.getUsers(id.getPrivilege().getID());
        Collection<UserID> usersIDs = users.stream().map(AppUser::getID).collect(Collectors.toList());

        // Uses the same reference layout as the authentication-source users. Each ID links to
        // UserResourceController.getUser as "User", and the IDs are ordered numerically through
        // the Integer cast, so 9 comes before 10.
        return new ReferencesResource<>(usersIDs, self(linkThat(invokes(PrivilegeResourceController.class).getUsersWithPrivilege(id))),
                                        instanceID -> ((URLVersionLinkBuilder) linkThat(invokes(UserResourceController.class).getUser(instanceID))).withRel("User"),
                                        Comparator.comparing(userID -> (Integer) userID.getID()));
    }

    @PostConstruct
    public void registerConverters() {
        // Turns a path segment into a constant through fromString. "manage-sites" binds
        // MANAGE_SITES, and any unknown text becomes null.
        m_registry.addConverter(new Converter<String, PrivilegeResource>() {
            @Override
            public PrivilegeResource convert(String source) {
                return PrivilegeResource.fromString(source);
            }
        });
        // The reverse converter yields the same hyphenated name, so a constant converted to text
        // and back returns to itself.
        m_registry.addConverter(new Converter<PrivilegeResource, String>() {
            @Override
            public String convert(PrivilegeResource source) {
                return source.getName();
            }
        });
    }
}
