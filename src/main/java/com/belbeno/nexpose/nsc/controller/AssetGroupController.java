package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.contracts.Contracts;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCriticalityCriteriaException;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.repo.types.Interval;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.assetgroups.AssetGroupAssessment;
import com.belbeno.nexpose.assetgroups.AssetGroupAssessmentTrend;
import com.belbeno.nexpose.assetgroups.GroupConfigExporter;
import com.belbeno.nexpose.assetgroups.GroupConfigImporter;
import com.belbeno.nexpose.assetgroups.GroupPrivilegeExporter;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assets.AssetAssessment;
import com.belbeno.nexpose.entity.SearchCriteriaService;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.controller.assembler.SearchCriteriaAssembler;
import com.belbeno.nexpose.nsc.controller.assembler.forms.AssetGroupForm;
import com.belbeno.nexpose.nsc.controller.assembler.forms.TagForm;
import com.belbeno.nexpose.nsc.http.dyntable.GroupSynopsisExporter;
import com.belbeno.nexpose.nsc.http.dyntable.UserSynopsisExporter;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.nsc.tomcat.ajax.AjaxObject;
import com.belbeno.nexpose.site.AggregateAssessment;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagServiceException;
import com.belbeno.nexpose.vulnexception.AssetGroupVulnerabilityExceptionException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.NoSuchMessageException;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.xml.sax.SAXException;

/**
 * The asset group controller.
 */
@PrivateAPI
public class AssetGroupController extends BaseTableController {

    /**
     * Inline AJAX key for configuring the default asset group columns.
     */
    public  static final String SHOW_DEFAULT_ASSET_GROUP_COLUMNS = "showDefaultColumns";

    /**
     * Inline AJAX key for configuring the admin asset group columns.
     */
    public  static final String SHOW_ADMIN_ASSET_GROUP_COLUMNS = "showAdminColumns";

    /**
     * Every setter except setSearchCriteriaService rejects null.
     */
    private SearchCriteriaAssembler m_searchCriteriaAssembler;
    private IAssetGroupService      m_assetGroupService;
    private SearchCriteriaService   m_searchCriteriaService;
    private IRequestUserProvider    m_userProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private OEMConfigProvider       m_oemConfigProvider;
    private ITagService             m_tagService;
    private ObjectMapper            m_objectMapper;
    /**
     * Special handler for tag-related errors.
     */
    private TagErrorHandler         m_tagErrorHandler;

    /**
     * Sets the mapper used to serialize and deserialize JSON attributes.
     *
     * @param mapper
     *            the object mapper
     */
    public void setObjectMapper(ObjectMapper mapper) {
        m_objectMapper = (ObjectMapper) Contracts.nonNullValue(mapper, "object mapper");
    }

    /**
     * Sets the OEM config provider component for referring to the NSC instance.
     *
     * @param oemConfigProvider The OEM config provider
     */
    public void setOemConfigProvider(OEMConfigProvider oemConfigProvider) {
        m_oemConfigProvider = (OEMConfigProvider) Contracts.nonNullValue(oemConfigProvider, "OEM config provider");
    }

    /**
     * Sets the search criteria assembler.
     *
     * @param searchCriteriaAssembler The search criteria assembler to set
     */
    public void setSearchCriteriaAssembler(SearchCriteriaAssembler searchCriteriaAssembler) {
        m_searchCriteriaAssembler = Objects.requireNonNull(searchCriteriaAssembler,
            "The search criteria assembler cannot be null");
    }

    /**
     * Sets the asset group service.
     *
     * @param assetGroupService The asset group service to set
     */
    public void setAssetGroupService(IAssetGroupService assetGroupService) {
        m_assetGroupService = Objects.requireNonNull(assetGroupService, "The asset group service cannot be null");
    }

    /**
     * @param searchCriteriaService the searchCriteriaService to set
     */
    public void setSearchCriteriaService(SearchCriteriaService searchCriteriaService) {
        m_searchCriteriaService = searchCriteriaService;
    }

    /**
     * @param requestUserProvider
     *            sets the provider for the current request user
     */
    public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
        m_userProvider = Objects.requireNonNull(requestUserProvider, "The request provider cannot be null");
    }

    /**
     * @param privilegeRepository
     *            sets the provider for the current request user privileges
     */
    public void setUserPrivilegeRepository(UserPrivilegeRepository privilegeRepository) {
        m_userPrivilegeRepository = Objects.requireNonNull(privilegeRepository,
            "The userPrivilegeRepository cannot be null");
    }

    /**
     * @param tagService the tag service to set
     */
    public void setTagService(ITagService tagService) {
        m_tagService = Objects.requireNonNull(tagService, "The tag service cannot be null");
    }

    /**
     * Removes an asset group.
     *
     * @param request the request
     * @param groupid the group id
     * @return always null
     * @throws AssetGroupServiceException when the remove fails
     */
    @RequestMapping(value = "/assetGroup/removeAssetGroup", method = RequestMethod.POST)
    @ResponseBody
    public String removeAssetGroup(final HttpServletRequest request,
            @RequestParam(value = "groupid") Integer groupid) throws AssetGroupServiceException {

        m_assetGroupService.removeAssetGroup(new AssetGroupID(groupid));

        // The body is empty on success. A failure reaches the exception handlers instead.
        return null;

    }

    /**
     * @param tagErrorHandler
     *            the tagErrorHandler to set
     */
    public void setTagErrorHandler(TagErrorHandler tagErrorHandler) {
        m_tagErrorHandler = Objects.requireNonNull(tagErrorHandler, "The error handler cannot be null.");
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/assetGroup/users/dyntable</pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param tableID the table identifier
     * @throws java.io.IOException when the connection fails
     */
    @Deprecated
    @RequestMapping(value = "/assetGroup/users/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getUsersToAddForAssetGroups(HttpServletRequest req, HttpServletResponse res,
            @RequestParam(value = "tableID", required = false) String tableID) throws IOException {
        res.setContentType("text/xml");
        new UserSynopsisExporter().export(new BufferedFormattedWriter(res.getWriter()), tableID, true);
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/group.jsp?groupid=2</pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param groupid the asset group identifier
     * @return the group summary page
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/group.jsp" , method = { RequestMethod.GET, RequestMethod.HEAD} )
    public String getGroupSummaryPage(HttpServletRequest req, HttpServletResponse res,
            @RequestParam(value = "groupid") Integer groupid) {
        // Non-positive IDs are rejected before any service lookup.
        if (groupid == null || groupid <= 0) {
            throw new IllegalArgumentException("The group ID must be positive");
        }
        AssetGroup group = m_assetGroupService.getAssetGroup(new AssetGroupID(groupid), false);
        req.setAttribute("groupID", groupid);
        req.setAttribute("groupName", group.getGroupName());
        req.setAttribute("isDynamic", group.isDynamic());
        return "asset/group/group";
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/assetgroup/static </pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param bodyData the body data containing asset group details
     * @return flag and err_msg
     * @throws IOException
     * @throws SAXException
     * @throws AssetGroupServiceException
     */
    @Deprecated
    @RequestMapping(value = "/assetgroup/static", method = RequestMethod.POST)
    @ResponseBody
    public AjaxObject createUpdateStaticAssetGroup(HttpServletRequest req, HttpServletResponse res,
        @RequestBody String bodyData)throws AssetGroupServiceException, IOException, SAXException {
        // The content type is set before parsing so that a failure in the import or save reaches
        // handleAssetGroupServiceException with "text/xml" already set. That handler then answers
        // with an <Error> element instead of a status code.
        res.setContentType("text/xml");

        GroupConfigImporter importer = new GroupConfigImporter(m_tagService, m_userProvider.getUser());
        importer.parse(new StringReader(bodyData));
        AssetGroup group = importer.getAssetGroup();

        if (group instanceof IdentifiableAssetGroup) {
            m_assetGroupService.updateAssetGroup((IdentifiableAssetGroup) group);
        } else {
            m_assetGroupService.createAssetGroup(group);
        }

        AjaxObject ajaxObj = new AjaxObject();
        ajaxObj.setResponseType("SaveConfig");
        ajaxObj.setSuccess(true);
        return ajaxObj;
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/assetgroup/synopsis/dyntable </pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param tableID the table identifier
     * @param all_word all words
     * @param phrase exact phrase
     * @throws IOException when the connection failed
     */
    @Deprecated
    @RequestMapping(value = "/assetgroup/synopsis/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void getAssetGroupSynopsis(HttpServletRequest req, HttpServletResponse res,
            @RequestParam(value = "tableID", required = false) String tableID,
            @RequestParam(value = "allWords", required = false) String all_word,
            @RequestParam(value = "phrase", required = false) String phrase) throws IOException {
        BufferedFormattedWriter writer = new BufferedFormattedWriter(res.getWriter());

        GroupSynopsisExporter groupSynopsisExporter = new GroupSynopsisExporter();

        res.setContentType("text/xml");
        groupSynopsisExporter.export(writer, tableID, SearchUtils.parseSearch(all_word, phrase));
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/assetgroup/static/dyntable?groupid=5 </pre>
     * <pre> [URL]/assetgroup/static/dyntable?copyid=5 </pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param groupID the asset group identifier
     * @param copyID the asset group copy identifier
     * @throws IOException when the connection fails
     */
    @Deprecated
    @RequestMapping(value = "/assetgroup/static/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD } )
    public void getStaticAssetGroup(HttpServletRequest req, HttpServletResponse res,
            @RequestParam(value = "groupid", required = false) Integer groupID,
            @RequestParam(value = "copyid", required = false) Integer copyID) throws IOException {

        BufferedFormattedWriter pageWriter = new BufferedFormattedWriter(res.getWriter());
        // Set before any lookup so that a failure is reported in XML by
        // handleAssetGroupServiceException.
        res.setContentType("text/xml");
        // copyid is used as the source only when groupid is absent. Whenever copyid is present,
        // the loaded group is copied, even when groupid was given.
        if (groupID == null && (copyID != null && copyID > 0)) {
            groupID = copyID;
        }

        // With no positive ID, a blank placeholder group is exported so the page still receives a
        // full config document.
        AssetGroup group = new AssetGroup("DUMMY_ASSET_GROUP_NAME", null);
        if (groupID != null && groupID > 0) {
            group = m_assetGroupService.getAssetGroup(new AssetGroupID(groupID), true);
            if (copyID != null && group != null) {
                group = m_assetGroupService.copyAssetGroup((IdentifiableAssetGroup) group);
            }
        }

        // Remove the current user from the list of available users for asset groups
        int uid = (Integer) m_userProvider.getUser().getID().getID();
        // The requesting user is dropped from the group's user list so the exported list never
        // offers that user.
        if (null != group && null != group.getUsers()) {
            group.removeUser(new UserID(uid));
        }

        GroupConfigExporter configExporter = new GroupConfigExporter();
        // Groups without an ID, such as placeholders and copies, ask for privileges under ID -1.
        AssetGroupID groupID2 = (group instanceof IdentifiableAssetGroup)
            ? (((IdentifiableAssetGroup) group).getID()) : new AssetGroupID(-1);

        GroupPrivileges groupPrivileges = m_userPrivilegeRepository.getGroupPrivileges(new UserID(uid), groupID2);

        configExporter.setGroupPrivilegeExporter(new GroupPrivilegeExporter(groupPrivileges));
        configExporter.export(group, pageWriter);
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/wizard/group.jsp?groupid=2 </pre>
     * <pre> [URL]/wizard/group.jsp?copyid=1 </pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param locale the locale info
     * @param groupid the group id
     * @param copyid the copy id
     * @return the group wizard page
     * @throws JsonProcessingException when the tags cannot be serialized
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/wizard/group.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String getGroupWizardPage(HttpServletRequest req, HttpServletResponse res, Locale locale,
                                  @RequestParam(value = "groupid", required = false) Integer groupid,
                                  @RequestParam(value = "copyid", required = false) Integer copyid) throws JsonProcessingException {

        boolean newGroup = true;
        AssetGroup group = null;
        boolean copy = false;
        // groupid wins over copyid. A copy happens only when groupid is absent and copyid is
        // given.
        if (groupid == null) {
            groupid = copyid;
            copy = (copyid != null);
        }

        if (groupid != null) {
            group = m_assetGroupService.getAssetGroup(new AssetGroupID(groupid), true);
            newGroup = (group == null);
            if (copy) {
                group = m_assetGroupService.copyAssetGroup(group);
                // A copy is not treated as new at this point, so the branch below loads the source
                // group's tags; groupid holds the copyid here. The name is still reset to the
                // default.
                newGroup = false;
            }
        }

        List<IdentifiableTag> general = new ArrayList<>();
        List<IdentifiableTag> ownership = new ArrayList<>();
        List<IdentifiableTag> location = new ArrayList<>();
        Collection<IdentifiableTag> assetGroupTags = Collections.emptyList();

        String defaultName = m_messageSource.getMessage("group.view.new.group", null, locale);
        if (newGroup) {
            req.setAttribute("groupName", defaultName);
            req.setAttribute("groupType", defaultName);
        } else {
            // A page size of Integer.MAX_VALUE fetches every tag of the group in a single page.
            Page<IdentifiableTag> tags = m_tagService.getTagsForAssetGroup(new AssetGroupID(groupid),
                    new PageCriteria(Integer.MAX_VALUE, 0l).toPageable());

            for (IdentifiableTag tag : tags.getContent()) {
                switch (tag.getType()) {
                    case "CRITICALITY":
                        // If a group has several criticality tags, the last one listed is the one
                        // kept.
                        req.setAttribute("selectedCriticalityTag", tag);
                        break;
                    case "CUSTOM":
                        general.add(tag);
                        break;
                    case "OWNER":
                        ownership.add(tag);
                        break;
                    case "LOCATION":
                        location.add(tag);
                        break;
                    // Tags of any other type go into no list but are still included in allTags.
                    default:
                        //do nothing
                }
            }

            assetGroupTags = tags.getContent();
            req.setAttribute("groupType", group.isDynamic() ? "1" : "0");
            req.setAttribute("groupName", copy ? defaultName : group.getGroupName());
        }

        // The full tag list is serialized to JSON for the page's script, while the typed lists
        // below feed the form fields.
        req.setAttribute("allTags", m_objectMapper.writeValueAsString(assetGroupTags));
        req.setAttribute("tagTypes", Tag.VALID_TYPES);
        req.setAttribute("criticalityTagsOptions", m_tagService.getCriticalityTags());

        req.setAttribute("generalTags", general);
        req.setAttribute("ownershipTags", ownership);
        req.setAttribute("locationTags", location);

        // Copies are reported to the page as new groups, so saving them creates a group.
        req.setAttribute("newGroup", (copy || newGroup));
        req.setAttribute("copy", copy);
        req.setAttribute("groupID", groupid);
        return "asset/group/group-wizard";
    }

    /**
     * Forwards the following request mapping to the asset group listing page:
     * <pre> [URL]/asset/group/listing.jsp </pre>
     * @param req the servlet request
     * @return the asset group listing page
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/asset/group/listing.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetGroupListing(HttpServletRequest req) {
       // The flags are passed as the strings "true" and "false".
       req.setAttribute(SHOW_DEFAULT_ASSET_GROUP_COLUMNS, "true");
       req.setAttribute(SHOW_ADMIN_ASSET_GROUP_COLUMNS, "false");
       return "asset/group/listing";
    }

    /**
     * Forwards the following request mapping to the asset group listing page with admin columns:
     * <pre> [URL]/admin/groups.jsp </pre>
     * @param req the servlet request
     * @return the asset group listing page
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/admin/groups.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_STATIC_GROUPS)
    public String forwardAdminAssetGroupListing(HttpServletRequest req) {
       // This is the same view as the listing, but it shows the admin columns and requires the
       // global static group privilege.
       req.setAttribute(SHOW_DEFAULT_ASSET_GROUP_COLUMNS, "false");
       req.setAttribute(SHOW_ADMIN_ASSET_GROUP_COLUMNS, "true");
       return "asset/group/listing";
    }

    /**
     * Handles the following request mapping:
     * <pre> [URL]/asset/group/dyntable </pre>
     * @param req the servlet request
     * @param res the servlet response
     * @param tableID the table identifier
     * @param allword all words
     * @param phrase exact phrase
     * @throws IOException when connection failed
     */
    @RequestMapping(value = "/asset/group/dyntable", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void dynTableGroupsXml(HttpServletRequest req, HttpServletResponse res,
                               @RequestParam(value = "tableID") String tableID,
                               @RequestParam(value = "allWords", required = false) String allword,
                               @RequestParam(value = "phrase", required = false) String phrase)
                                       throws IOException {
        res.setContentType("text/xml");
        new GroupSynopsisExporter().export(new BufferedFormattedWriter(res.getWriter()), tableID,
                SearchUtils.parseSearch(allword, phrase));
    }

     /**
     * Handles the following exception:
     * <pre> AssetGroupServiceException </pre>
     * @param e The exception being caught
     * @param req The servlet request
     * @param res the servlet response
     * @param locale the locale info
     * @throws IOException when the response cannot be written
     * @throws ServletException
     */
    @ExceptionHandler(AssetGroupServiceException.class)
    public void handleAssetGroupServiceException(AssetGroupServiceException e, HttpServletRequest req, HttpServletResponse res,
        Locale locale) throws IOException, ServletException {

        if (e.hasErrorCode()) {
            LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
            IErrorCode errorCode = e.getErrorCode();
            String responseString = m_messageSource.getMessage(errorCode.getErrorName(), e.getArguments(), locale);
            String contentType = res.getContentType();
            // XML endpoints set "text/xml" before doing any work. Their errors are wrapped in
            // <Error> and keep the existing status. Every other caller gets a status mapped from
            // the error category and the plain message.
            if (contentType == null || !contentType.contains("text/xml")) {
                res.setStatus(getHTTPStatusCode(errorCode.getCategory(), req));
                res.getWriter().write(responseString);
            } else {
                res.getWriter().write("<Error>" + responseString + "</Error>");
            }
        } else {
            // Exceptions without an error code carry no message key, so they fall back to the
            // generic internal error response.
            handleInternalServerError(req, res, e, locale);
        }
    }
    
    /**
     * Tag cycle errors share the tag error handler with the other tag exceptions.
     */
    @ExceptionHandler(TagCycleException.class)
    public void handleTagCycleException(TagCycleException e, HttpServletRequest request, 
            HttpServletResponse response, Locale locale) throws NoSuchMessageException, IOException {
        m_tagErrorHandler.handle(e, request, response, locale);
    }
    
    /**
     * Handles the following exception:
     * <pre> TagServiceException </pre>
     * 
     * @param e         The exception being caught
     * @param request   The servlet request
     * @param response  the servlet response
     * @param locale    the locale info
     * 
     * @throws IOException for any errors when connecting
     */
    @ExceptionHandler(TagServiceException.class)
    public void handleTagServiceException(TagServiceException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException {
        m_tagErrorHandler.handle(e, request, response, locale);
    }
    
    /**
     * Handles the following exception:
     * <pre> TagException </pre>
     * @param e         The exception being caught
     * @param request   The servlet request
     * @param response  the servlet response
     * @param locale    the locale info
     * 
     * @throws IOException for any errors when connecting
     */
    @ExceptionHandler(TagException.class)
    public void handleTagException(TagException e, HttpServletRequest request, HttpServletResponse response,
            Locale locale) throws IOException {
        m_tagErrorHandler.handle(e, request, response, locale);
    }
    
    /**
     * Handle POST request mapping to the following URI:
     * <pre> [URL]/assetGroup/saveAssetGroup </pre> 
     * @return a map holding the response status and an optional message
     */
    @RequestMapping(value = "/assetGroup/saveAssetGroup", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, String> saveAssetGroupByFilter(HttpServletRequest req, Locale locale,
                                                      @RequestBody AssetGroupForm assetGroupForm) {

        // mode is declared outside the try so the catch-all can choose between the update and save
        // messages.
        String mode = null;

        Map<String, String> map = new HashMap<>();

        try {

            String entityId = req.getParameter("entityid");

            mode = req.getParameter("mode");

            String copyId = req.getParameter("copyid");

            Map tagTypeToTagIdsMap = null;

            // The tags are grouped by type into sets of tag IDs. Duplicate IDs within a type
            // collapse into one.
            if(null != assetGroupForm.getTags()) {
                tagTypeToTagIdsMap = new HashMap<>();

                for (Tag tag : assetGroupForm.getTags()) {
                    Set tagIds = (Set) tagTypeToTagIdsMap.get(tag.getType());
                    if (null == tagIds) {
                        tagIds = new HashSet<>();
                    }
                    tagTypeToTagIdsMap.put(tag.getType(), tagIds);

                    if (tag instanceof IdentifiableTag) {
                        IdentifiableTag idTag = (IdentifiableTag) tag;
                        tagIds.add(idTag.getID());
                    } else {
                        // New tags are created here, before the group is saved. If the save fails
                        // later, the tags that were created remain.
                        tag.setSource(m_oemConfigProvider.getOEMConfig().getProductName());
                        // The creator is set only when a request user is present. The source is
                        // always the product name.
                        if(null != m_userProvider.getUser()) {
                            tag.setCreatorUserID(m_userProvider.getUser().getID());
                        }
                        tagIds.add(m_tagService.createTag(tag).getID());
                    }
                }
            }

            Set<AssetID> assets = null;
            if(null != assetGroupForm.getAssets()) {
                assets = new HashSet<>(assetGroupForm.getAssets());
            }

            Set<UserID> userIds = null;
            if(null != assetGroupForm.getUsers()) {
                userIds = new HashSet<>(assetGroupForm.getUsers());
            }

            AssetGroupID groupId;

            // A request with copyid never edits, even in edit mode. A copy is always saved as a
            // new group.
            if (copyId == null && mode != null && mode.equals("edit")) {

                try {
                    // A missing entityid also ends up here, because Integer.valueOf(null) throws
                    // NumberFormatException. The reply then carries only the failure response,
                    // with no message.
                    groupId = new AssetGroupID(Integer.valueOf(entityId));
                } catch (NumberFormatException nfe) {
                    LoggerConstants.DEFAULT_LOGGER.error("Invalid asset group ID.");
                    map.put("response", m_messageSource.getMessage
                            ("failureResponse.message", null, locale));
                    return map;
                }

                IdentifiableAssetGroup assetGroup = m_assetGroupService.getAssetGroup(groupId, true);

                if(null == assetGroup) {
                    // This is caught by the catch-all below and reported with the
                    // "assetGroupUpdate.error" message, because mode is "edit".
                    throw new IllegalArgumentException("Invalid asset group id provided");
                }

                SearchCriteria criteria;
                criteria = assetGroup.getSearchCriteria();

                // An existing criteria object is kept and only its JSON is replaced. The form's
                // criteria object is stored only when the group had none.
                if(null == criteria) {
                    criteria = assetGroupForm.getSearchCriteria();
                } else {
                    criteria.setJson(assetGroupForm.getSearchCriteria().getJson().toString());
                }

                assetGroup.setGroupName(assetGroupForm.getName());
                assetGroup.setDescription(assetGroupForm.getDescription());
                assetGroup.setSearchCriteria(criteria);

                // On edit, a null tag, asset or user list leaves that part of the group unchanged.
                // An empty list replaces it with an empty set.
                if(null != tagTypeToTagIdsMap) {
                    assetGroup.loadTags(tagTypeToTagIdsMap);
                }

                if(null != assets) {
                    assetGroup.loadAssets(assets);
                }

                if(null != userIds) {
                    assetGroup.loadUsers(userIds);
                }

                m_assetGroupService.updateAssetGroup(assetGroup);
            } else {
                // A dynamic group stores the form's criteria on the group itself. A static group
                // is built without criteria, and the criteria are passed to the service
                // separately.
                if (assetGroupForm.isDynamic()) {
                    AssetGroup group = new AssetGroup(assetGroupForm.getName(), assetGroupForm.getSearchCriteria());
                    group.setDescription(assetGroupForm.getDescription());

                    if(null != tagTypeToTagIdsMap) {
                        group.loadTags(tagTypeToTagIdsMap);
                    }

                    if(null != assets) {
                        group.loadAssets(assets);
                    }

                    if(null != userIds) {
                        group.loadUsers(userIds);
                    }

                    m_assetGroupService.createAssetGroup(group);
                } else {
                    AssetGroup group = new AssetGroup(assetGroupForm.getName(), null);
                    group.setDescription(assetGroupForm.getDescription());

                    if(null != tagTypeToTagIdsMap) {
                        group.loadTags(tagTypeToTagIdsMap);
                    }

                    if(null != assets) {
                        group.loadAssets(assets);
                    }

                    if(null != userIds) {
                        group.loadUsers(userIds);
                    }

                    // Create a static asset group by user defined search criteria
                    m_assetGroupService.createAssetGroup(group, assetGroupForm.getSearchCriteria());
                }
            }

            map.put("response", m_messageSource.getMessage("successResponse.message", null, locale));
        } catch (TagCriticalityCriteriaException e) {
            map.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
            map.put("message", m_messageSource.getMessage
                    ("tag.errorcode.criticality.criteria.applied", null, locale));
        } catch (AssetGroupServiceException e) {
            map.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
            map.put("message", e.getMessage());
        } catch (AssetGroupVulnerabilityExceptionException e) {
            throw e;
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database: ", e);
            map.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
            if (mode != null && mode.equals("edit")) {
                map.put("message", m_messageSource.getMessage("assetGroupUpdate.error",
                        new Object[] { NSC.getOEMConfig().getProductName() }, locale));
            } else {
                map.put("message", m_messageSource.getMessage("assetGroupSave.error",
                        new Object[] { NSC.getOEMConfig().getProductName() }, locale));
            }
        }
        return map;
    }

    /**
     * Handle POST request mapping to the following URI:
     * <pre> [URL]/assetGroup/tag </pre>
     * @param tagForms A list of tags to create
     * @return true if tags were given, false otherwise
     * @throws TagCycleException
     * @throws TagServiceException
     * @throws TagException
     */
    @RequestMapping(value = "/assetGroup/tag", method = RequestMethod.POST)
    @ResponseBody
    public Object saveAssetGroupByFilter(HttpServletRequest req, @RequestBody List<TagForm> tagForms)
                throws TagCycleException, TagServiceException, TagException {
        // A null or empty body returns false and touches no tags.
        if(!CollectionUtils.isEmpty(tagForms)) {
            SearchCriteria criteria = null;

            final List<Tag> tags = tagForms.stream()
                    .map(TagForm::getTag)
                    .collect(Collectors.toList());

            for (Tag tag : tags) {
                // Only tags without an ID are stamped with source, creator and creation date.
                // Existing tags are passed as they are.
                if(!(tag instanceof IdentifiableTag)) {
                    tag.setSource(m_oemConfigProvider.getOEMConfig().getProductName());
                    tag.setCreatorUserID(m_userProvider.getUser().getID());
                    tag.setCreationDate(new Date());
                }

                // The first non-null criteria found among the tags is applied to every tag in the
                // list.
                if(criteria == null) {
                    criteria = tag.getSearchCriteria();
                }
            }

            if(!tags.isEmpty()) {
                m_tagService.setTagSearchCriteria(tags, criteria, true, true);
            }

            return true;
        }

        return false;
    }

    /**
     *  Handles {@link TagCriticalityCriteriaException} exceptions  
     *  
     * @param e The exception being caught
     * @param request The servlet request
     * @param response The servlet response
     * @param locale The locale info
     * @return An appropriated response as map object
     * @throws IOException for any errors
     */
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler(value = TagCriticalityCriteriaException.class)
    @ResponseBody
    public Map<String, String> handleTagCriticalityCriteriaException(TagCriticalityCriteriaException e, HttpServletRequest request,
            HttpServletResponse response, Locale locale) throws IOException {

        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        Map<String, String> map = new HashMap<>();
        map.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
        map.put("message", m_messageSource.getMessage(
                "tag.errorcode.criticality.criteria.tag.applied", null, locale));

        return map;
    }
    
    /**
     * Handle POST request mapping to the following URI:
     * <pre> [URL]/assetGroup/assetgroups </pre> 
     * @return a page holding all asset groups
     * @throws AssetGroupServiceException 
     */
    @RequestMapping(value = "/assetGroup/assetgroups", method = RequestMethod.POST)
    @ResponseBody
    public com.belbeno.nex.system.paging.Page<IdentifiableAssetGroup> assetGroups() throws AssetGroupServiceException {
        Collection<IdentifiableAssetGroup> assetGroups = m_assetGroupService.getAssetGroups();
        PageCriteria criteria = new PageCriteria(m_defaultRowsPerPage, 0l);
        // The page holds every group, not only the first m_defaultRowsPerPage. The criteria only
        // describe page zero.
        List<IdentifiableAssetGroup> sitesSubList = new ArrayList<>(assetGroups);
        return new com.belbeno.nex.system.paging.Page<>(assetGroups.size(), sitesSubList, criteria);
    }

    /**
     * Handle POST request mapping to the following URI:
     * <pre> [URL]/assetGroup/config/${asset-group-id} </pre> 
     * @return an empty page
     * @throws AssetGroupServiceException 
     */
    @RequestMapping(value = "/assetGroup/config/{id}", method = RequestMethod.POST)
    @ResponseBody
    public com.belbeno.nex.system.paging.Page<AssetGroup> assetGroup(@PathVariable("id") int id) throws AssetGroupServiceException {
        PageCriteria criteria = new PageCriteria(m_defaultRowsPerPage, 0l);
        return com.belbeno.nex.system.paging.Page.buildPage(0, new ArrayList<>(), criteria);
    }

    /**
     * Loads an asset group.
     *
     * @param res The HTTP response
     * @param locale The locale information
     * @param groupID The group ID
     * @param copyID The copy ID
     * @return Search criteria as JSON
     */
    @RequestMapping(value = "/assetGroup/loadAssetGroup", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public String loadAssetGroup(HttpServletResponse res, Locale locale, @RequestParam(value = "entityid") String groupID,
        @RequestParam(value = "copyid", required = false) Integer copyID) {
        JSONObject map = new JSONObject();
        AssetGroup group;

        try {
            //setting headers
            res.setHeader("Cache-Control", "no-cache");
            res.setHeader("Pragma", "no-cache");
            res.setDateHeader("Expires", -1);

            // A non-numeric entityid is caught below and answered with a plain message string
            // rather than the JSON map.
            AssetGroupID id = new AssetGroupID(Integer.valueOf(groupID));
            group = m_assetGroupService.getAssetGroup(id, true);
            // A copy is made only when the source group was found. Otherwise the JSON failure map
            // is returned.
            if (copyID != null) {
                if (group != null) {
                    group = m_assetGroupService.copyAssetGroup(group);
                }
            }

            if (null != group) {
                return m_searchCriteriaAssembler.marshalGroupDetails(group).toString();
            } else {
                map.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
                map.put("message", m_messageSource.getMessage("assetGroupLoad.error",
                        new Object[] { NSC.getOEMConfig().getProductName() }, locale));
                return map.toString();
            }
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Error while loading asset group", e);
            // The null default makes a missing message key return null instead of throwing.
            return m_messageSource.getMessage("assetGroupLoad.error",
                    new Object[] { NSC.getOEMConfig().getProductName() }, null, locale);
        }
    }

    /**
     * Loads a static asset group.
     *
     * @param res The HTTP response
     * @return Search criteria as JSON
     */
    @RequestMapping(value = "/assetGroup/createStaticGroup", method = RequestMethod.GET)
    @ResponseBody
    public String loadStaticAssetGroup(HttpServletResponse res) {
        //setting headers
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", -1);

        return m_searchCriteriaAssembler.marshalStaticAssetGroup().toString();
    }

    /**
     * Returns assessments for all groups, passing an empty ID array, with optional sort, direction
     * and limit.
     */
    @RequestMapping(value = {"/assetGroup/assessments"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
	public List<AssetGroupAssessment> getAssetGroupAssessments(
            @RequestParam(value = "sort", required = false, defaultValue = "vulnerabilities") String sort,
            @RequestParam(value = "dir", required = false) String ascending,
            @RequestParam(value = "limit", required = false) Integer limit) {
	    com.belbeno.nex.system.paging.Page.SortDirection direction =
	            com.belbeno.nex.system.paging.Page.SortDirection.fromString(ascending);
		return m_assetGroupService.getAssetGroupAssessments(sort, direction, limit, new AssetGroupID[0]);
    }

    @RequestMapping(value = {"/assetGroup/{groupID}/assessments"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
	public List<AssetGroupAssessment> getAssetGroupAssessments(
            @PathVariable("groupID") Integer groupID) {

		// Returns one group's assessments in a fixed order, with Integer.MAX_VALUE as the limit so
		// that no rows are cut.
		return m_assetGroupService.getAssetGroupAssessments("vulnerabilities",
                com.belbeno.nex.system.paging.Page.SortDirection.ASC, Integer.MAX_VALUE,
                new AssetGroupID[] { new AssetGroupID(groupID) });
    }

    /**
     * Returns trend points for one group over the given dates, stepping by intervalQty units of
     * intervalUnit, one day by default.
     */
    @RequestMapping(value = {"/assetGroup/{assetGroupID}/assessments/trend"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
	public Collection<AssetGroupAssessmentTrend> getAssetGroupAssessmentTrends(
            @RequestParam(value = "startDate", required = false) String startDate,
            @RequestParam(value = "endDate", required = false) String endDate,
            @RequestParam(value = "intervalQty", required = false, defaultValue = "1") int intervalQty,
            @RequestParam(value = "intervalUnit", required = false, defaultValue = "day") String intervalUnit,
            @PathVariable("assetGroupID") Integer assetGroupID) {
        Date start = Duration.parseStartDate(startDate);
        Date end = Duration.parseEndDate(endDate);
        Interval interval = new Interval(intervalQty, intervalUnit);
        Duration duration = new Duration(start, end, interval);
		return m_assetGroupService.getAssetGroupAssessmentTrends(duration,
		        new AssetGroupID[] { new AssetGroupID(assetGroupID) });
    }

    /**
     * Returns the IDs of the assets in one group.
     */
    @RequestMapping(value = {"/assetGroup/{assetGroupID}/assets"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Set<AssetID> getAssetGroupAssetIDs(@PathVariable("assetGroupID") Integer assetGroupID) {
		return m_assetGroupService.getAssetIDs(Arrays.asList(new AssetGroupID(assetGroupID)));
    }

    /**
     * Returns the group's asset assessments filtered by risk score and vulnerability count ranges.
     */
    @RequestMapping(value = {"/assetGroup/{assetGroupID}/assets/assessment"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Pair<Double, List<AssetAssessment>> getAssetsAssessment( @PathVariable("assetGroupID") Integer assetGroupID,
                                                                    @RequestParam(value = "startRiskScore", required = false, defaultValue = "0.0") Double startRiskScore, 
                                                                    @RequestParam(value = "endRiskScore", required = false) Double endRiskScore,
                                                                    @RequestParam(value = "startVulnCount", required = false, defaultValue = "0") Integer startVulnCount,
                                                                    @RequestParam(value = "endVulnCount", required = false) Integer endVulnCount) {

        // An omitted upper bound becomes the largest value, so the range is open-ended. The lower
        // bounds default to 0.
        if( endRiskScore == null )
            endRiskScore = Double.MAX_VALUE;
        
        if( endVulnCount == null )
            endVulnCount = Integer.MAX_VALUE;

        return m_assetGroupService.getAssetsAssessment(new AssetGroupID(assetGroupID), startRiskScore, endRiskScore, startVulnCount, endVulnCount);
    }

    /**
     * Returns the group's aggregate assessments. Unless oldWay is set, they are bucketed as
     * described below.
     */
    @RequestMapping(value = {"/assetGroup/{assetGroupID}/assets/aggregate/assessment"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Pair<Double, List<AggregateAssessment>> getAssetsAggregateAssessment( @PathVariable("assetGroupID") Integer assetGroupID,
                                                                    @RequestParam(value = "oldWay", required = false) boolean oldWay) {
        Pair<Double, List<AggregateAssessment>> pair = m_assetGroupService.getAssetGroupAggregateAssessment(new AssetGroupID(assetGroupID));

		// oldWay returns the service result untouched, with no bucketing.
		if (oldWay) {
			return pair;
		}

		// merge aggregateAssessments with number of assets <= 2000
		// only merge aggregateAssessments with non-zero risk score
		List<AggregateAssessment> mergedAggregateAssessments = new ArrayList<>();
		// Merges consecutive non-zero-risk entries into buckets of at most 2000 assets. For
		// example, non-zero entries of 1500, 400 and 300 assets, with the 300 not last, become
		// 1900 and 300, because 1900 + 300 would pass 2000. When an entry is the last in the list,
		// it is always folded into the pending bucket whatever the total. So 1500, 400 and a final
		// 300 become one bucket of 2200.
		AggregateAssessment aggregateAssessment1 = null;
		int num = 0;
		for (AggregateAssessment aggregateAssessment2 : pair.getB()) {
			++num;
			// Zero-risk entries are copied straight through and never start or join a bucket. They
			// can therefore appear ahead of the bucket that holds entries listed before them.
			if (aggregateAssessment2.getRiskScore() == 0.0d) {
				if (num == pair.getB().size() && aggregateAssessment1 != null) {
					mergedAggregateAssessments.add(aggregateAssessment1);
				}
				mergedAggregateAssessments.add(aggregateAssessment2);
			} else if (num == pair.getB().size()) {
				if (aggregateAssessment1 == null) {
					mergedAggregateAssessments.add(aggregateAssessment2);
				} else {
					aggregateAssessment1.updateAggregateAssessment(aggregateAssessment2);
					mergedAggregateAssessments.add(aggregateAssessment1);
				}
			} else {
				if (aggregateAssessment1 == null) {
					aggregateAssessment1 = aggregateAssessment2;
				} else {
					// The cap is checked on the combined asset count before merging, so a single
					// entry above 2000 still forms its own bucket.
					if (aggregateAssessment1.getAssets() + aggregateAssessment2.getAssets() > 2000) {
						mergedAggregateAssessments.add(aggregateAssessment1);
						aggregateAssessment1 = aggregateAssessment2;
					} else {
						aggregateAssessment1.updateAggregateAssessment(aggregateAssessment2);
					}
				}
			}
		}

		return new Pair<>(pair.getA(), mergedAggregateAssessments);
    }

    /**
     * Returns the ID and name of each site linked to the group.
     */
    @RequestMapping(value = {"/assetGroup/{assetGroupID}/sites"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
	public List<Pair<SiteID, String>> getSiteIDAndName(@PathVariable("assetGroupID") Integer assetGroupID) {
        return m_assetGroupService.getSiteIDAndName(new AssetGroupID(assetGroupID));
    }

    /**
     * Lists asset group names. When vulnerability IDs are given, it leaves out groups with a
     * pending or approved exception for any of them.
     */
    @RequestMapping(value = { "/asset_groups/names" }, method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroupNames(
            @RequestParam(name = "vulnIDs", required = false) Set<VulnerabilityID> vulnIDs) {
        // Sort the asset group by name.
        SortedSet<IdentifiableAssetCollection<AssetGroupID>> assetGroupNames =
                new TreeSet<>(Comparator.comparing(IdentifiableAssetCollection::getName));
        // get all the asset group names
        assetGroupNames.addAll(m_assetGroupService.getAssetGroupNames());
        // If vulnerability IDs is present, remove asset group that have a pending or approved exception
        // for one or more vulnerabilities
        if (vulnIDs != null && !vulnIDs.isEmpty()) {
            assetGroupNames.removeAll(m_assetGroupService.getAssetGroupNamesWithPendingOrApprovedException(vulnIDs));
        }
        return assetGroupNames;
    }

    /**
     * Answers with 409 CONFLICT and an error resource built from the exception. This includes
     * exceptions rethrown from saveAssetGroupByFilter.
     */
    @ExceptionHandler(AssetGroupVulnerabilityExceptionException.class)
    @ResponseBody
    public ResponseEntity<AssetGroupVulnerabilityExceptionErrorResource>
        handleAssetGroupVulnerabilityExceptionException(AssetGroupVulnerabilityExceptionException e) {
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        return ResponseEntity.status(HttpStatus.CONFLICT).body(new AssetGroupVulnerabilityExceptionErrorResource(e));
    }
}
