/*
 * Serves the /credentials REST endpoints for shared scan credentials and hands all storage to
 * ScanCredentialService. Each request body arrives as a CredentialResource subtype. It gets the
 * injected server certificate attached, is validated, and is then assembled into a domain
 * Credential before being created or updated. Outgoing resources are built from the stored
 * Credential plus the same certificate. The get, update and delete handlers first pass the service
 * lookup for the path id to the inherited resourceMustExist. Create and update answer with a
 * ReferenceResource holding the id, a self link and a link to the matching GET.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.belbeno.auth.CredentialValidationException;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.service.ScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ReferenceResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;

import java.security.cert.Certificate;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for credential resources
 */
@PublicAPI
public class CredentialResourceController extends URLVersionedController<APIVersion> {

    /**
     * Single source for every read, create, update and delete performed by the handlers below.
     */
    @Autowired
    private ScanCredentialService m_scanCredentialService;

    /**
     * Certificate bean chosen by the qualifier "serverCertificate"; it goes into each
     * CredentialResource built for a response and is attached to each request body before
     * validation.
     */
    @Autowired
    @Qualifier("serverCertificate")
    private Certificate m_serverCertificate;

    /**
     * Hands the link builder factory to URLVersionedController, whose inherited self, linkThat and
     * invokes helpers build the links returned by the create, read and update handlers.
     */
    @Autowired
    public CredentialResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        super(linkBuilderFactory);
    }

    /**
     * Describe the options for credentials
     *
     * @pathVariable id identifier of the credential
     * @statusCode 204 the operation was successful
     */
    @RequestMapping(value = "/credentials", method = RequestMethod.OPTIONS)
    @Discoverable("Credentials")
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getCredentialOptions(@PathVariable(value = "id", required = false) CredentialID id) {
        // Answers OPTIONS with 204 and no body, listing the allowed methods in the Allow header
        // and advertising the VIEW feature in a Supports header; the optional id is not read.
        return ResponseEntity
                .noContent()
                .allow(
                        HttpMethod.OPTIONS,
                        HttpMethod.HEAD, HttpMethod.GET,
                        HttpMethod.DELETE,
                        HttpMethod.PUT)
                .header(
                        "Supports",
                        SupportsHeader.features(
                                SupportsFeatures.VIEW))
                .<Void>build();
    }

    /**
     * List credential resources
     *
     * @statusCode 200 The requested credentials are displayed.
     */
    @RequestMapping(value = "/credentials", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public List<CredentialResource> getCredentials() throws ScanCredentialServiceException, NoSuchCredentialException {
        // Maps each stored credential to a response resource with the server certificate; an empty
        // store yields an empty list, and these items get no self link, unlike the
        // single-credential GET.
        return m_scanCredentialService.getAllCredentials().stream()
                .map(credential -> new CredentialResource(credential, m_serverCertificate))
                .collect(Collectors.toList());
    }

    /**
     * Fetch a credential resource
     *
     * @pathVariable id credential ID
     * @statusCode 200 When the credential could be retrieved
     */
    @RequestMapping(value = "/credentials/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public CredentialResource getCredential(@PathVariable("id") CredentialID id) {
        // The service result for the id is handed to the inherited resourceMustExist before any
        // resource is built; the credential is then looked up a second time to build the response.
        resourceMustExist(id, m_scanCredentialService.getCredentialFromID(id));

        CredentialResource resource = new CredentialResource(
                m_scanCredentialService.getCredentialFromID(id),
                m_serverCertificate);
        // The self link is derived by recording a call to getCredential with this id, so it
        // resolves to /credentials/{id} for the same id.
        resource.add(
                self(
                        linkThat(
                                invokes(CredentialResourceController.class).getCredential(id))));
        return resource;
    }

    /**
     * Create a credential
     *
     * @HTTPPOST
     * @statusCode 201 When the credential was created
     */
    @RequestMapping(value = "/credentials", method = RequestMethod.POST)
    @Supported(from = APIVersion.EXPERIMENTAL)
    @ResponseStatus(HttpStatus.CREATED)
    public ReferenceResource<CredentialID> createCredential(@RequestBody CredentialResource resource)
            throws CredentialValidationException, ScanCredentialServiceException {

        // Steps run in order: the server certificate is attached, then the subtype's validation
        // rules (required username, scope and so on) are applied, and only then is the domain
        // Credential assembled.
        Credential credential = resource
                .withCertificate(m_serverCertificate)
                .validate()
                .assemble();

        // The new credential is stored as shared; the service returns the id that the response
        // carries.
        CredentialID credentialId = m_scanCredentialService.createSharedCredential(credential);

        // The 201 status comes from @ResponseStatus; the reference function turns the returned id
        // into a link with rel Credential to GET /credentials/{id}, next to a self link recorded
        // from this POST.
        return new ReferenceResource<>(
                credentialId,
                self(
                        linkThat(
                                invokes(CredentialResourceController.class).createCredential(resource))),
                reference -> linkThat(invokes(CredentialResourceController.class).getCredential(reference)).withRel("Credential"));
    }

    /**
     * Modify an existing credential
     *
     * @HTTPPUT
     * @statusCode 200 When the credential was updated
     */
    @RequestMapping(value = "/credentials/{id}", method = RequestMethod.PUT)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ReferenceResource<CredentialID> updateCredential(@PathVariable("id") CredentialID id, @RequestBody CredentialResource resource)
            throws CredentialValidationException, NoSuchCredentialException, ScanCredentialServiceException {

        // The path id is checked with the inherited resourceMustExist before the body is validated
        // or assembled.
        resourceMustExist(id, m_scanCredentialService.getCredentialFromID(id));

        // Same attach, validate, assemble order as on create; the assembled credential's id is
        // then replaced by the path id in the next statement.
        Credential credential = resource
                .withCertificate(m_serverCertificate)
                .validate()
                .assemble();

        // Update the credential ID so it has the id of the path variable
        credential = new Credential(
                id,
                credential.getRestriction(),
                credential.getServices(),
                credential.getScope(),
                credential.getName(),
                credential.getDescription(),
                credential.getAccountType(),
                credential.getAccount(),
                credential.getSites());

        // The response carries the id returned by updateSharedCredential, not the path variable
        // directly.
        CredentialID credentialId = m_scanCredentialService.updateSharedCredential(credential);
        return new ReferenceResource<>(
                credentialId,
                self(
                        linkThat(
                                invokes(CredentialResourceController.class).updateCredential(id, resource))),
                reference -> linkThat(invokes(CredentialResourceController.class).getCredential(reference)).withRel("Credential"));
    }

    /**
     * Delete a credential
     *
     * @HTTPDELETE
     * @statusCode 204 When the credential was deleted
     */
    @RequestMapping(value = "/credentials/{id}", method = RequestMethod.DELETE)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> deleteCredential(@PathVariable("id") CredentialID id)
            throws ScanCredentialServiceException, NoSuchCredentialException {

        // Existence of the id is checked the same way as in get and update before the service
        // deletes it.
        resourceMustExist(id, m_scanCredentialService.getCredentialFromID(id));

        m_scanCredentialService.deleteSharedCredentials(id);

        // Success is an empty 204 response.
        return ResponseEntity.noContent().<Void>build();
    }
}
