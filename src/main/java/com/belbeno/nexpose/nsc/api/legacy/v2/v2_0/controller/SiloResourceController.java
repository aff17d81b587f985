package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.SiloResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResourceFactory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloResource;
import com.belbeno.nexpose.nsc.controller.SiloErrorHandler;
import com.belbeno.nexpose.tenant.SiloService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints under /silos for listing, creating, reading, updating and deleting silos, and for
 * listing silo and database server IDs. Every SiloServiceException thrown by these endpoints goes
 * to the silo error handler at the bottom of the class.
 */
@ApiEndpointController
public class SiloResourceController extends Api20Controller
{
    private SiloService m_siloService;

    private SiloResourceAssembler m_siloResourceAssembler;

    private SiloErrorHandler m_siloErrorHandler;

    /**
     * Set the silo service.
     *
     * @param siloService The silo service.
     */
    public void setSiloService(final SiloService siloService)
    {
        // Each setter rejects null with a NullPointerException, so a missing dependency fails
        // while wiring rather than on the first request.
        m_siloService = Objects.requireNonNull(siloService, "The silo service parameter cannot be null");
    }

    /**
     * Set the silo error handler.
     *
     * @param siloErrorHandler The silo error handler.
     */
    public void setSiloErrorHandler(final SiloErrorHandler siloErrorHandler)
    {
        m_siloErrorHandler = Objects.requireNonNull(siloErrorHandler,
                                                    "The silo error handler parameter cannot be null");
    }

    /**
     * Set the assembler that converts between silos and {@link SiloResource}s.
     *
     * @param siloResourceAssembler The silo resource Assembler
     */
    public void setSiloResourceAssembler(SiloResourceAssembler siloResourceAssembler)
    {
        m_siloResourceAssembler = Objects.requireNonNull(siloResourceAssembler,
                                                         "The silo resource Assembler parameter cannot be null");
    }

    /**
     * Lists all silos.
     */
    @RequestMapping(value = "/silos", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody PageResource<SiloResource> listSilo(
            @RequestParam(value = "page", required = false, defaultValue = "1") final int page,
            @RequestParam(value = "per_page", required = false, defaultValue = "500") final int resources,
            final HttpServletRequest request) throws SiloServiceException
    {
        // All silos are loaded and converted in one call. The page built below starts at index 0
        // with size Integer.MAX_VALUE, so that one page always holds the whole collection and its
        // total equals the collection size.
        final Collection<SiloResource> siloCollection = m_siloResourceAssembler.toResource(m_siloService.getSilos());

        //Returning all silos so page size is the entire set of resources.
        return PageResourceFactory.createPageResource(
                LinkBuilder.buildRequestedURL(request), new PageRequest(0, Integer.MAX_VALUE), siloCollection.size(),
                new ArrayList<>(siloCollection));
    }

    /**
     * Creates a silo.
     *
     * @param siloResource A {@link SiloResource} representing the silo to be created, this is deserialized from JSON
     * passed within the body of the reequest.
     *
     * @param request A {@link HttpServletRequest} object obtained through dependency injection, this
     * represents the request made by the client to invoke this method.
     *
     * @return A URL where the created silo can be fetched.
     */
    @RequestMapping(value = "/silos", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody String createSilo(@RequestBody final SiloResource siloResource,
                                           final HttpServletRequest request) throws SiloServiceException
    {
        // The silo is created before the link is built, so a SiloServiceException here returns no
        // link and goes to the exception handler instead of a 201 response.
        m_siloService.createSilo(m_siloResourceAssembler.toSilo(siloResource));

        final Map<String, String> uriVariables = new HashMap<>(1);
        // The ID comes from the request body, not from the service, and fills the {silo_id}
        // variable of the getSilo mapping. The key must match that path variable name.
        uriVariables.put("silo_id", siloResource.getID());

        // The returned URL points at getSilo by method name, so renaming getSilo or its path
        // variable means changing this call too.
        return LinkBuilder.buildURL(this.getClass(), "getSilo", uriVariables, request);
    }

    /**
     * Gets the silo that matches the provided silo id.
     *
     * @param siloID The silo id.
     *
     * @param request A {@link HttpServletRequest} object obtained through dependency injection, this
     * represents the request made by the client to invoke this method.
     *
     * @return A {@link SiloResource} representing the requested silo.
     */
    @RequestMapping(value = "/silos/{silo_id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody SiloResource getSilo(@PathVariable("silo_id") final String siloID,
                                              final HttpServletRequest request) throws SiloServiceException
    {
        // The path segment is wrapped in a SiloID as given. Lookup failures surface as
        // SiloServiceException and are handled below.
        return m_siloResourceAssembler.toResource(m_siloService.getSilo(new SiloID(siloID)));
    }

    /**
     * Update a silo to have properties.
     *
     * @param siloResource A {@link SiloResource} representing the silo to be updated, this is deserialized from JSON
     * passed within the body of the request.
     *
     * @param request A {@link HttpServletRequest} object obtained through dependency injection, this
     * represents the request made by the client to invoke this method.
     *
     * @return A URL where the updated silo can be fetched.
     */
    @RequestMapping(value = "/silos/", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody String updateSilo(@RequestBody final SiloResource siloResource,
                                    final HttpServletRequest request) throws SiloServiceException
    {
        // As with create, the service call runs first and the link is built from the ID in the
        // request body.
        m_siloService.updateSilo(m_siloResourceAssembler.toSilo(siloResource));
        final Map<String, String> uriVariables = new HashMap<>(1);
        uriVariables.put("silo_id", siloResource.getID());

        return LinkBuilder.buildURL(this.getClass(), "getSilo", uriVariables, request);
    }

    /**
     * Delete the silo at the provided silo id.
     *
     * @param siloID The silo id.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/silos/{silo_id}", method = RequestMethod.DELETE)
    public void deleteSilo(@PathVariable("silo_id") final String siloID) throws SiloServiceException
    {
        // The 200 status comes from the annotation and the response has no body. A
        // SiloServiceException is turned into a response by the handler below.
        m_siloService.removeSilo(new SiloID(siloID));
    }

    /**
     * Gets the ids of all silos.
     *
     * @return  the silo ids
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/silos/ids", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody Collection<String> retrieveSiloIds() throws SiloServiceException
    {
        // The service's collection of IDs is serialized as returned.
        return m_siloService.getSiloIDs();
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/silos/db_server_ids", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody Collection<String> getDBServerIds() throws SiloServiceException
    {
        return m_siloService.getDBServerIds();
    }

    /**
     * The exception handler for the SiloService.
     *
     * @param e         a SiloServiceException for which this exception Handler was registered
     * @param request   current HTTP request
     * @param response  current HTTP response
     * @param locale    current user Locale
     *
     * @throws IOException              an input or output exception occurred
     */
    @ExceptionHandler(SiloServiceException.class)
    public void handleTagServiceException(final SiloServiceException e, final HttpServletRequest request, final HttpServletResponse response,
                                          final Locale locale) throws IOException
    {
        // The error handler writes the status and body of the response; this method itself returns
        // nothing.
        m_siloErrorHandler.handle(e, request, response, locale);
    }
}
