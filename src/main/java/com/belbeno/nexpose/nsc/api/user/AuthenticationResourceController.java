/*
 * Serves the read-only REST endpoints for authentication sources: the sorted list of all sources,
 * one source by ID, and the user IDs that belong to a source. Each GET/HEAD endpoint has an
 * OPTIONS companion that advertises the allowed methods and the view feature. Sources come from
 * AuthenticatorService and are wrapped by AuthenticationSourceResourceFactory. Each wrapped source
 * gets a self link built from the getAuthenticationSource mapping, so the list and single views
 * link items the same way. User lists are returned as references whose links point into
 * UserResourceController.
 */
package com.belbeno.nexpose.nsc.api.user;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nexpose.auth.AuthenticatorService;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;

import java.util.Collection;
import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class AuthenticationResourceController extends URLVersionedController<APIVersion> {
    /**
     * Supplies both the authenticators themselves and the users assigned to a given authenticator.
     */
    @Autowired private AuthenticatorService m_authenticatorService;
    /**
     * Wraps AuthenticationSource objects into AuthenticationSourceResource. It is used for the
     * collection endpoint and the single-item endpoint, so both render sources identically.
     */
    @Autowired private AuthenticationSourceResourceFactory m_authenticationSourceFactory;

    /**
     * Builds the collection response from the raw sources, the factory, a per-item self link, an
     * ordering and the collection's own link.
     */
    @Autowired private RESTResourcesAssembler<AuthenticationSource> m_assembler;

    @Autowired
    public AuthenticationResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        // The versioned link builder factory goes to the superclass, which backs the self,
        // linkThat and invokes helpers used by every endpoint here.
        super(linkBuilderFactory);
    }

    @RequestMapping(value = "/authentication_sources", method = RequestMethod.OPTIONS)
    @Discoverable("Authentication Sources")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getAuthenticationSourcesOptions() {
        // Replies 204 with no body. The Allow header lists only OPTIONS, GET and HEAD, and the
        // Supports header carries only VIEW, so no write operations are advertised for the
        // collection.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                             .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
    }

    @RequestMapping(value = "/authentication_sources", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<AuthenticationSourceResource> getAuthenticationSources() {
        // Items are ordered by name with String.compareTo, which is case-sensitive: "Zeta" sorts
        // before "alpha" because 'Z' (90) is lower than 'a' (97). The first lambda links each item
        // to its single-source URL with that source's ID. The last argument links the collection
        // to this method.
        return m_assembler.toResource(m_authenticatorService.getAuthenticators(),
                                      m_authenticationSourceFactory,
                                      authSrc -> self(linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSource(authSrc.getID()))),
                                      (l, r) -> l.getName().compareTo(r.getName()),
                                      self(linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSources())));
    }

    @RequestMapping(value = "/authentication_sources/{id}", method = RequestMethod.OPTIONS)
    @Discoverable("Authentication Sources")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getAuthenticationSourceOptions(@PathVariable("id") AuthenticationSourceID id) {
        // Advertises the same methods and feature as the collection OPTIONS; the path ID is bound
        // but not used.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                             .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
    }

    @RequestMapping(value = "/authentication_sources/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public AuthenticationSourceResource getAuthenticationSource(@PathVariable("id") AuthenticationSourceID id) {
        // The lookup result is checked before use, and the requested ID is passed along so that a
        // missing source can be reported against it.
        AuthenticationSource source = resourceMustExist(id, m_authenticatorService.getAuthenticator(id));
        // Uses the same self-link lambda as the list endpoint, so a source's link is identical
        // whether it is fetched alone or in the collection.
        return m_authenticationSourceFactory.newInstance(source, authSrc -> self(linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSource(authSrc.getID()))));
    }

    @RequestMapping(value = "/authentication_sources/{id}/users", method = RequestMethod.OPTIONS)
    @Discoverable("Authentication Source Users")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getAuthenticationSourceUsersOptions() {
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                             .header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
    }

    @RequestMapping(value = "/authentication_sources/{id}/users", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public ReferencesResource<UserID> getAuthenticationSourceUsers(@PathVariable("id") AuthenticationSourceID id) {
        // The user collection goes through the same existence check as the single-source lookup,
        // keyed by the requested ID.
        Collection<UserID> users = resourceMustExist(id, m_authenticatorService.getUsersForAuthenticator(id));
        // Each user ID gets a link named "User" to UserResourceController.getUser. The IDs are
        // ordered by casting getID() to Integer, so the order is numeric: 9 comes before 10, where
        // a string order would put "10" first.
        return new ReferencesResource<>(users,
                                        self(linkThat(invokes(AuthenticationResourceController.class).getAuthenticationSourceUsers(id))),
                                        instanceID -> ((URLVersionLinkBuilder) linkThat(invokes(UserResourceController.class).getUser(instanceID))).withRel("User"),
                                        Comparator.comparing(userID -> (Integer) userID.getID()));
    }
}
