/*
 * Spring MVC controller for tags: its handlers list, search, create, rename and delete tags,
 * attach them to or detach them from assets, sites and asset groups, and read or save a tag's
 * search criteria. JSON handlers, JSP forward handlers that fill request attributes, and CSV
 * export handlers all turn request input into ID value objects and delegate to the tag, site or
 * asset-group service. Input arrives as comma-delimited ID strings, JSON bodies or paging
 * parameters. Every collaborator is injected through a setter that rejects null, so all of them
 * must be wired before any request is handled. Tag-specific exceptions are routed to the injected
 * TagErrorHandler, to a not-found forward, or to a localized JSON message map. The three private
 * CSV writers share one sequence: validate the data, set the download headers, write a localized
 * header row, then write one row per record.
 */
package com.belbeno.nexpose.nsc.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.belbeno.csv.CSVWriter;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.AssetGroupSynopsis;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagCriticalityCriteriaException;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nex.system.user.RequestUserIDProvider;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.nsc.controller.assembler.SearchCriteriaAssembler;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagNotFoundException;
import com.belbeno.nexpose.tags.TagServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.util.TimeUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.NoSuchMessageException;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Paging, message lookup, user statistics, the default page size and error forwarding come from
 * inherited members (buildPageCriteria, m_messageSource, m_userService, m_defaultRowsPerPage,
 * forwardError), which this class uses but does not declare.
 */
@PrivateAPI
public class TagController extends BaseTableController
{
    /**
     * Main collaborator: almost every handler reads or writes tags through it, including the
     * asset-count queries behind the tables and CSV exports.
     */
    private ITagService m_tagService;
    private OEMConfigProvider m_oemConfigProvider;
    private SiteService m_siteService;
    private IAssetGroupService m_assetGroupService;
    private RequestUserIDProvider m_userIDProvider;
    /**
     * Shared JSON mapper: it serializes the tag for the detail page, parses the tagIDs JSON array,
     * and writes the map returned by saveTagSearchCriteria.
     */
    private ObjectMapper m_objectMapper;
    private SearchCriteriaAssembler m_searchCriteriaAssembler;
    /**
     * Receives TagCycleException, TagServiceException and TagException from the three exception
     * handlers below, together with the request, response and locale.
     */
    private TagErrorHandler m_tagErrorHandler;

    /**
     * Passed to buildPageCriteria as the default sort only by the paged /tag/all listing; the site
     * and asset-group listings pass null, and the CSV exports pass "name" directly.
     */
    private static final String DEFAULT_COLUMN_SORT = "name:1";

    /**
     * Rejects null with an explicit NullPointerException, the same outcome the other setters get
     * from Objects.requireNonNull, so a missing wiring fails at configuration rather than on the
     * first request.
     */
    public void setTagService(ITagService tagService)
    {
        if( null == tagService )
        {
            throw new NullPointerException("The tag service cannot be null");
        }

        m_tagService = tagService;
    }

    public void setUserIDProvider(RequestUserIDProvider userIDProvider)
    {
        m_userIDProvider = Objects.requireNonNull(userIDProvider,"The userID provider parameter cannot be null");
    }

    public void setObjectMapper(ObjectMapper objectMapper)
    {
        m_objectMapper = Objects.requireNonNull(objectMapper,"The JSON mapper cannot be null.");
    }

    public void setAssetGroupService(IAssetGroupService assetGroupService)
    {
        m_assetGroupService = Objects.requireNonNull( assetGroupService, "The asset group service parameter cannot be null");
    }

    public void setSiteService(SiteService siteService)
    {
        m_siteService = Objects.requireNonNull(siteService, "The site service cannot be null");
    }

    public void setOemConfigProvider(OEMConfigProvider oemConfigProvider)
    {
        m_oemConfigProvider = Objects.requireNonNull(oemConfigProvider, "The OEMConfig must not be null.");
    }

    public void setSearchCriteriaAssembler(SearchCriteriaAssembler searchCriteriaAssembler)
    {
        this.m_searchCriteriaAssembler = Objects.requireNonNull(searchCriteriaAssembler, "The SearchCriteriaAssembler cannot be null");
    }

    public void setTagErrorHandler(TagErrorHandler tagErrorHandler)
    {
        this.m_tagErrorHandler = Objects.requireNonNull( tagErrorHandler, "The error handler cannot be null.");
    }

    // restful methods

    @RequestMapping(value = "/tag", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public List<IdentifiableTag> getTags(@RequestParam("hint") String hint, @RequestParam("tagtype") String tagType)
    {
        // Normalizes the type, so a value such as " location " becomes "LOCATION", the upper-case
        // form this class compares against ("CRITICALITY", "CUSTOM", "OWNER").
        tagType = tagType.trim().toUpperCase();
        // Fully qualified because Page is already imported from the product's paging package; only
        // the content of the returned page is sent back, and its total count is dropped.
        org.springframework.data.domain.Page<IdentifiableTag> tags = m_tagService.searchTags(hint, Arrays.asList(tagType));
        return tags.getContent();
    }


    /**
     * Feeds the paged tag table. The page criteria are built from the table's parameters, tags are
     * fetched together with their asset counts, and each pair is wrapped in a TagDTO inside the
     * product's own Page type.
     */
    @RequestMapping(value = "/tag/all", method =
            { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Page<TagDTO> getTags(@RequestParam("tagType") String tagType,
                                @RequestParam("dir") String direction,
                                @RequestParam("startIndex") int startIndex,
                                @RequestParam("results") int results,
                                @RequestParam("sort") String sort,
                                @RequestParam("table-id") String tableId,
                                @RequestParam(value = "allWords", required = false) String allWords,
                                @RequestParam(value = "phrase", required = false) String phrase
    ) {
        List<String> tagTypes = new ArrayList<String>();
        // Never filled in this method; it is passed empty alongside the type list, so only the
        // type narrows the non-search query here.
        List<TagID> tagIDS = new ArrayList<TagID>();
        tagType = tagType.trim().toUpperCase();
        if( null != tagType )
        {
            tagTypes.add(tagType);
        }

        // Combines direction, page size, start index and sort for the table named by tableId, with
        // DEFAULT_COLUMN_SORT supplied as the default; the same criteria become the Spring
        // Pageable and are echoed back in the result.
        PageCriteria pageCriteria = buildPageCriteria(direction, results, startIndex, sort, DEFAULT_COLUMN_SORT, tableId);
        Pageable pageable = pageCriteria.toPageable();

        org.springframework.data.domain.Page<Pair<IdentifiableTag, Integer>> tags = null;
        // get all the tags
        FTSearchCriteria criteria = SearchUtils.parseSearch(allWords, phrase);
        // A null criteria means no full-text search; otherwise the search criteria replace the
        // type filter entirely, so tagType has no effect on a search request.
        if( criteria == null )
        {
            tags = m_tagService.getTagsWithAssetCount(tagTypes, tagIDS, pageable);
        } else {
            tags = m_tagService.getTagsWithAssetCount(criteria, pageable);
        }

        List<TagDTO> tagDTOs = new ArrayList<TagDTO>();
        // Each Pair carries the tag in A and its asset count in B, which TagDTO combines into one
        // table row.
        for (Pair<IdentifiableTag, Integer> result : tags.getContent())
        {
            tagDTOs.add(new TagDTO(result.getA(), result.getB()));
        }

        // The total is the service's count across all pages, not the size of this page, so the
        // client table can compute how many pages exist.
        return new Page((int)tags.getTotalElements(), tagDTOs, pageCriteria);
    }

    @RequestMapping(value = "/tag", method =
        { RequestMethod.POST})
    @ResponseBody
    public List<IdentifiableTag> addTagToAsset(@RequestParam(value = "assetID", required = false) Long assetID, @RequestBody List<Tag> tags) throws TagCycleException, TagServiceException, TagException
    {

        // Each tag maps to a one-element list holding the single asset from the request; tags that
        // compare equal share one map entry, and the last one put wins.
        Map<Tag, List<AssetID>> tagsWithAssets = new HashMap<Tag, List<AssetID>>();

        // Loaded once before the loop and reused for every CRITICALITY tag in the body.
        List<IdentifiableTag> criticalityTags = m_tagService.getCriticalityTags();

        for (Tag tag : tags)
        {
            // For a criticality tag the value is taken from the predefined tag whose name matches
            // ignoring case, e.g. a body name "high" takes the value of "High"; with no match the
            // value sent by the client stays.
            if (tag.getType().equals("CRITICALITY"))
            {
                for (Tag critical : criticalityTags)
                {
                    if (critical.getName().equalsIgnoreCase(tag.getName()))
                    {
                        tag.setValue(critical.getValue());
                    }
                }
            }

            // Tags deserialized as IdentifiableTag already exist and go in unchanged; any other
            // tag is new and is stamped with source, creator and creation time before the service
            // creates and links it.
            if (tag instanceof IdentifiableTag)
            {
                tagsWithAssets.put((IdentifiableTag) tag, Arrays.asList(new AssetID(assetID)));
            }
            else
            {
                // The source recorded for tags made through this UI is the product name from the
                // OEM configuration.
                tag.setSource(m_oemConfigProvider.getOEMConfig().getProductName());
                tag.setCreatorUserID(m_userIDProvider.getID());
                tag.setCreationDate(new Date());

                tagsWithAssets.put(tag, Arrays.asList(new AssetID(assetID)));
            }
        }

        // add the tags to the asset
        return m_tagService.addTagToAssets(tagsWithAssets);
    }

    @RequestMapping(value = "/tag/{tagID}/asset/{assetID}", method =
        { RequestMethod.DELETE })
    @ResponseBody
    public boolean removeTagFromAsset(@PathVariable("assetID") Long assetID, @PathVariable("tagID") Integer tagID) throws TagServiceException
    {
        // Remove this tag from the specified assets.
        List<AssetID> list = Arrays.asList(new AssetID(assetID));
        // The path IDs are wrapped into value objects; the method answers true whenever the
        // service returns, and failures surface as TagServiceException, which
        // handleTagServiceException takes over.
        m_tagService.removeTagFromAssets(new TagID(tagID), list);

        return true;
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/tag/listing.jsp", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetTagListing(HttpServletRequest request) {
        // Prepares the attributes for the tag listing page: per-type counts and risk, their total,
        // the user's last statistics update, and the selector options.
        request.setAttribute("defaultProduct", m_oemConfigProvider.getOEMConfig().getProductName());
        // Post process the results of the query
        Map<String, Pair<Integer, BigDecimal>> resultMap = m_tagService.getTagTypesSummary();

        // Retrieve the latest last viewed statistics data
        String lastTagStats = m_userService.getUserStatistic(m_userIDProvider.getID(), "last-tag-statistics-update");

        // The statistic is stored as text and must hold a number, because Long.valueOf throws
        // NumberFormatException on anything else; when absent, no date attribute is set.
        if (lastTagStats != null)
            request.setAttribute("date", Long.valueOf(lastTagStats));

        // Populate the attributes for JSP
        // We need to have 8 attributes: Location Count, Criticality, Custom, etc.
        // We can post process the result set into our attribute values
        request.setAttribute("locationCnt", resultMap.get("LOCATION").getA());
        // Each summary value pairs a count (A) with a risk (B), keyed by tag type; all four keys
        // LOCATION, OWNER, CRITICALITY and CUSTOM must be present or the lookups throw
        // NullPointerException.
        request.setAttribute("ownershipCnt", resultMap.get("OWNER").getA());
        request.setAttribute("criticalityCnt", resultMap.get("CRITICALITY").getA());
        request.setAttribute("generalCnt", resultMap.get("CUSTOM").getA());

        request.setAttribute("locationRisk", resultMap.get("LOCATION").getB());
        request.setAttribute("ownershipRisk", resultMap.get("OWNER").getB());
        request.setAttribute("criticalityRisk", resultMap.get("CRITICALITY").getB());
        request.setAttribute("generalRisk", resultMap.get("CUSTOM").getB());

        // Sum of the four per-type counts, e.g. 3 LOCATION + 2 OWNER + 5 CRITICALITY + 10 CUSTOM
        // gives totalCnt 20.
        request.setAttribute("totalCnt",
            resultMap.get("CUSTOM").getA() + resultMap.get("LOCATION").getA() +
                resultMap.get("OWNER").getA() + resultMap.get("CRITICALITY").getA());
        request.setAttribute("tagTypes", Tag.VALID_TYPES);
        request.setAttribute("criticalityTagsOptions", m_tagService.getCriticalityTags());
        // Under the servlet API, setting an attribute to null removes it, so the page starts with
        // no criticality tag selected.
        request.setAttribute("selectedCriticalityTag", null);

        return "tags/tagListing";
    }

    @RequestMapping(value = "/tag/summary", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Map<String, Pair<Integer, BigDecimal>> getTagsSummary()
    {
        // Copies the service's entries into a new HashMap, so the response is a separate map
        // holding the same Pair values, with no ordering guarantee.
        Map<String, Pair<Integer, BigDecimal>> result = new HashMap<String, Pair<Integer, BigDecimal>>();
        Map<String, Pair<Integer, BigDecimal>> resultSet = m_tagService.getTagTypesSummary();

        for (Map.Entry<String, Pair<Integer, BigDecimal>> entry : resultSet.entrySet())
            result.put(entry.getKey(), entry.getValue());

        return result;
    }

    @RequestMapping(value = "/tag/{tagID}/summary", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public Properties getTagSummary(@PathVariable("tagID")  int tagID)
            throws TagServiceException
    {
        // The Properties returned by the service are sent as the response body unchanged.
        return m_tagService.getTagSummary( new TagID( tagID));
    }

    @RequestMapping(value = "/tag/criticalTags", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public List<TagDTO> getCriticalTags()
        throws TagServiceException
    {
        List<TagDTO> result = new ArrayList<TagDTO>();
        // Uses the TagDTO constructor without an asset count, since only the criticality tags
        // themselves are listed.
        for (IdentifiableTag t : m_tagService.getCriticalityTags())
        {
            result.add(new TagDTO( t));
        }

        return result;
    }

    @RequestMapping(value = "/tag", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void removeTags(@RequestParam("tagIDs") String tagIds) throws TagServiceException, TagException
    {
        // Spring's commaDelimitedListToSet drops duplicate tokens but does not trim them, so "4,4"
        // deletes tag 4 once and "4, 5" fails with NumberFormatException; tags removed before a
        // failure stay removed.
        for( String id : StringUtils.commaDelimitedListToSet(tagIds))
        {
            m_tagService.removeTag(new TagID( Integer.parseInt(id)));
        }
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/tag/detail.jsp", method = { RequestMethod.GET, RequestMethod.HEAD })
    public String forwardAssetTagDetail(HttpServletRequest request, @RequestParam("tagID") int tagID )
        throws TagServiceException, TagNotFoundException, JsonProcessingException
    {
        // Fills the detail page for one tag; a missing tag ends in TagNotFoundException, which
        // handleTagNotFoundException answers with a 404 forward.
        IdentifiableTag identifiableTag = m_tagService.getTag( new TagID( tagID));

        if( identifiableTag != null)
        {
            String color = identifiableTag.getColor();

            // Set the attribute for the jsp
            if (color != null)
                request.setAttribute("tagColor", color);

            request.setAttribute("tagType", identifiableTag.getType());
            // The numeric ID is unwrapped from the TagID so the page receives a plain number.
            request.setAttribute("tagID", identifiableTag.getID().getID());
            request.setAttribute("tagName", identifiableTag.getName());
            request.setAttribute("tagSummary", m_tagService.getTagSummary(identifiableTag.getID()));
            // Tells the page whether this tag is defined by a search criteria rather than only by
            // manual assignment.
            request.setAttribute("hasCriteria", identifiableTag.getSearchCriteria() != null);
            request.setAttribute("tagTypes", Arrays.asList(identifiableTag.getType()));
            // The whole tag is also embedded as a JSON string for the page's scripts; a
            // serialization failure propagates as JsonProcessingException.
            request.setAttribute("tag", m_objectMapper.writeValueAsString(identifiableTag) );

            // Return DA/JSP file to the forward
            return "tags/tagDetail";
        }

        throw new TagNotFoundException( tagID);
    }

    /**
     * Detaches one tag from many assets; IDs are parsed as longs and duplicates collapse, and a
     * token that is not a number aborts the call before any service call.
     */
    @RequestMapping(value = "/tag/{tagID}/config/assets", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void removeTagFromAssets(@PathVariable("tagID") int tagID, @RequestParam("assetIDs") String assetIds) throws TagServiceException
    {

        List<AssetID> assetIDs = new ArrayList<AssetID>();
        for (String assetId : StringUtils.commaDelimitedListToSet(assetIds) )
        {
            assetIDs.add(new AssetID( Long.parseLong(assetId)));
        }

        m_tagService.removeTagFromAssets( new TagID( tagID), assetIDs);
    }

    /**
     * The assets, sites and assetGroups lists are handled independently and in that order; a blank
     * list is skipped, and if the tag does not exist nothing happens and the call still returns
     * 200.
     */
    @RequestMapping(value = "/tag/{tagID}/assets", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void addTagToAssets(@PathVariable("tagID") int tagID, @RequestParam("assets") String assetIds,
                               @RequestParam("sites") String siteIds, @RequestParam("assetGroups") String assetGroupIds) throws TagServiceException, AssetGroupServiceException, TagCycleException, TagException
    {
        IdentifiableTag tag = m_tagService.getTag( new TagID(tagID));

        if( tag != null)
        {
            if( !Strings.isNullOrEmpty(assetIds) )
            {
                List<AssetID> assets = new ArrayList<AssetID>();
                for (String assetId : StringUtils.commaDelimitedListToSet(assetIds) )
                {
                    // IDs of zero or less are dropped without error, so "5,0,-2,5" leaves only
                    // asset 5, and a list holding only such IDs makes no service call.
                    Long assetID = Long.parseLong(assetId);

                    // Check assetID is valid
                    if( assetID > 0)
                    {
                        assets.add(new AssetID(assetID));
                    }
                }

                if( !assets.isEmpty())
                {
                    // Runs before the site and asset-group steps, so if one of those later steps
                    // throws, the assets added here stay tagged.
                    m_tagService.addTagToAssets(tag, assets);
                }
            }

            if( !Strings.isNullOrEmpty(siteIds) )
            {
                List<SiteID> sites = new ArrayList<SiteID>();
                for (String siteId : StringUtils.commaDelimitedListToSet(siteIds) )
                {
                    int siteID = Integer.parseInt(siteId);

                    // check siteID is valid
                    if( siteID > 0)
                    {
                        // Same filtering as for assets: only positive site IDs are kept.
                        sites.add(new SiteID(siteID));
                    }
                }

                if( !sites.isEmpty())
                {
                    m_tagService.addTagToSites(tag, sites);
                }
            }

            if( !Strings.isNullOrEmpty(assetGroupIds) )
            {
                List<AssetGroupID> assetGroups = new ArrayList<AssetGroupID>();
                for (String assetGroupId : StringUtils.commaDelimitedListToSet(assetGroupIds) )
                {
                    int assetGroupID = Integer.parseInt(assetGroupId);

                    // Check assetGroupID is valid
                    if( assetGroupID > 0)
                    {
                        // Same filtering again: only positive asset group IDs are kept.
                        assetGroups.add(new AssetGroupID(assetGroupID));
                    }
                }

                if( !assetGroups.isEmpty())
                {
                    m_tagService.addTagToAssetGroups(tag, assetGroups);
                }
            }
        }
    }

    /**
     * With notInTag, Spring treats an absent primitive boolean parameter as false. When true,
     * every asset group not tagged by this tag comes back in one page whose total equals its size,
     * and the paging and sort parameters are ignored.
     */
    @RequestMapping(value = "/tag/{tagID}/assetgroups", method = RequestMethod.POST)
    @ResponseBody
    public Page<IdentifiableAssetGroup> getAssetGroupsByTagID(@PathVariable("tagID") int tagID, @RequestParam("dir") String dir,
                                                              @RequestParam("startIndex") int startIndex,
                                                              @RequestParam("results") int resultsPerPage,
                                                              @RequestParam("sort") String sort,
                                                              @RequestParam(value = "table-id", required = false) String tableId,
                                                              @RequestParam(value = "notInTag", required = false) boolean notInTag)
            throws TagServiceException
    {

        // Just return NOT in tag data.
        if( notInTag)
        {

            Collection<IdentifiableAssetGroup> assetGroupsNotInTag = m_assetGroupService.getAssetGroupNotTaggedBy(new TagID( tagID));

            // Initialize Page Criteria
            PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);

            return new Page(assetGroupsNotInTag.size(), new ArrayList<IdentifiableAssetGroup>(assetGroupsNotInTag),
                    pageCriteria);
        }


        // grab the tag object
        IdentifiableTag identifiableTag = m_tagService.getTag( new TagID( tagID));

        // Answer for a tag that does not exist: an empty page with the default page size and start
        // 0.
        Page<IdentifiableAssetGroup> results = new Page(0, new ArrayList<IdentifiableAssetGroup>(),
                new PageCriteria(m_defaultRowsPerPage, 0));

        // Tag exists.
        if( identifiableTag != null)
        {
            // Retrieve Search Criteria
            PageCriteria pageCriteria = buildPageCriteria(dir, resultsPerPage, startIndex, sort,
                    null, tableId);

            // Fetches only the page described by the criteria; the total across all pages is
            // carried into the product Page below.
            org.springframework.data.domain.Page<IdentifiableAssetGroup> taggedAssetGroups = m_assetGroupService.getAssetGroupsByTagID(identifiableTag.getID(), pageCriteria.toPageable());

            // Create the page
            results = new Page((int)taggedAssetGroups.getTotalElements(), taggedAssetGroups.getContent(), pageCriteria);
        }

        return results;
    }

    @RequestMapping(value = "/tag/{tagID}/sites", method = RequestMethod.POST)
    @ResponseBody
    public Page<Site> getSitesByTag(@PathVariable("tagID")int tagID, @RequestParam("dir") String dir,
                                    @RequestParam("results") int resultsPerPage,
                                    @RequestParam("startIndex") int startIndex,
                                    @RequestParam("sort") String sort,
                                    @RequestParam(value = "table-id", required = false) String tableId,
                                    @RequestParam(value = "notInTag", required = false) boolean notInTag) throws SiteServiceException
    {
        // Just return NOT in tag data.
        if( notInTag)
        {
            // As in the asset-group case, notInTag returns every untagged site in one page and
            // ignores the paging parameters.
            Collection<Site> sitesNotInTag = m_siteService.getSitesNotTaggedBy(new TagID(tagID));

            // Initialize Page Criteria
            PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);

            LinkedHashMap<String, Boolean> columnPreference = new LinkedHashMap<String, Boolean>(1);
            // The criteria sent with the untagged sites carry one column preference, riskScore
            // mapped to false.
            columnPreference.put("riskScore", false);
            pageCriteria.setColumnPreferences(columnPreference);

            return new Page(sitesNotInTag.size(), sitesNotInTag, pageCriteria);
        }

        // Retrieve Search Criteria
        PageCriteria pageCriteria = buildPageCriteria(dir, resultsPerPage, startIndex, sort,
                null, tableId);

        // Unlike the asset-group listing, the tag's existence is not checked first; the site
        // service receives the TagID and the request's page criteria directly.
        Page<Site> taggedSites = m_siteService.getSites(new TagID(tagID), pageCriteria);

        return new Page((int)taggedSites.getTotalRecords(), taggedSites.getRecords(), pageCriteria);
    }

    @RequestMapping(value = "/tag/config/{id}", method = RequestMethod.POST)
    @ResponseBody
    public org.springframework.data.domain.Page<TagDTO> getEmptyTagConfig(@PathVariable("id") int id) throws TagServiceException
    {
        // Initialize Page Criteria
        PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);

        // The path id is not used; the answer is always an empty Spring page with the default page
        // size, offset 0 and a total of 0.
        return new PageImpl<TagDTO>(new ArrayList<TagDTO>(), pageCriteria.toPageable(), 0);
    }

    @RequestMapping(value = "/tags", method =
        { RequestMethod.POST})
    @ResponseBody
    public org.springframework.data.domain.Page<TagDTO> getTags(@RequestParam("tagIDs") String tagIDs) throws IOException
    {
        List<String> tagTypes = new ArrayList<String>();

        // The parameter is a JSON array read into TagIDs; malformed JSON propagates as an
        // IOException from the mapper.
        List<TagID> tagIDS = m_objectMapper.readValue(tagIDs, new TypeReference<List<TagID>>(){});

        PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);

        // An empty ID list returns an empty page without querying the service.
        if( tagIDS.isEmpty() )
        {
            return new PageImpl<TagDTO>(new ArrayList<TagDTO>(), pageCriteria.toPageable(), 0);
        }

        // get all the tags
        org.springframework.data.domain.Page<Pair<IdentifiableTag, Integer>> tags = m_tagService.getTagsWithAssetCount(tagTypes, tagIDS, pageCriteria.toPageable());

        List<TagDTO> tagDTOs = new ArrayList<TagDTO>();
        for (Pair<IdentifiableTag, Integer> result : tags.getContent())
        {
            tagDTOs.add(new TagDTO(result.getA(), result.getB()));
        }

        return new PageImpl<TagDTO>(tagDTOs, pageCriteria.toPageable(), tags.getTotalElements());
    }
    @RequestMapping(value = "/tag/{tagID}/asset-count", method =
            { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public org.springframework.data.domain.Page<Pair<IdentifiableTag, Integer>> getTagsWithAssetCount(@PathVariable("tagID") int tagID, @RequestParam("tagtype") String tagType)
    {
        // Same normalization as in the other type-filtered handlers; the query is narrowed to one
        // type and one tag ID and the service's page is returned as is.
        tagType = tagType.trim().toUpperCase();
        PageCriteria pageCriteria = new PageCriteria(m_defaultRowsPerPage, 0);
        return m_tagService.getTagsWithAssetCount(Arrays.asList(tagType), Arrays.asList(new TagID(tagID)), pageCriteria.toPageable());
    }

    /**
     * When more than one handler's declared type fits an exception, Spring uses the closest match;
     * all three delegate to the same error handler with the request, response and locale.
     */
    @ExceptionHandler(TagCycleException.class)
    public void handleTagCycleException(TagCycleException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws NoSuchMessageException, IOException
    {
        this.m_tagErrorHandler.handle(e, request, response, locale);
    }

    @ExceptionHandler(TagServiceException.class)
    public void handleTagServiceException(TagServiceException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    {
        this.m_tagErrorHandler.handle(e, request, response, locale);
    }

    @ExceptionHandler(TagException.class)
    public void handleTagException(TagException e, HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException
    {
        this.m_tagErrorHandler.handle(e, request, response, locale);
    }

    @RequestMapping(value = "/tag/{tagID}/sites", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void removeTagFromSites(@PathVariable("tagID")int tagID, @RequestParam("siteIDs") String siteIDs) throws TagServiceException
    {
        List<SiteID> sites = new ArrayList<SiteID>();
        for (String siteId : StringUtils.commaDelimitedListToSet(siteIDs) )
        {
            // Every token must parse as an int, and duplicates collapse because the IDs come from
            // a Set.
            sites.add(new SiteID( Integer.parseInt(siteId)));
        }

        m_tagService.removeTagFromSites(new TagID(tagID), sites);
    }

    @RequestMapping(value = "/tag/{tagID}/assetgroups", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void removeTagFromAssetGroups(@PathVariable("tagID")int tagID, @RequestParam("assetGroupIDs") String assetGroupIDs)
            throws TagServiceException
    {
        List<AssetGroupID> assetGroups = new ArrayList<AssetGroupID>();
        for (String assetGroupId : StringUtils.commaDelimitedListToSet(assetGroupIDs) )
        {
            // Parsed the same way as the site IDs before the single service call below.
            assetGroups.add(new AssetGroupID( Integer.parseInt(assetGroupId)));
        }

        m_tagService.removeTagFromAssetGroups(new TagID(tagID), assetGroups);
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = "/tag/search.jsp", method =
            { RequestMethod.GET, RequestMethod.HEAD })
    public String getAssetSearch(HttpServletRequest request, Locale locale,
                                 @RequestParam(value = "mode", required = false) String mode,
                                 @RequestParam(value = "page", required = false) String page,
                                 @RequestParam(value = "tagid", required = false) Integer tagID
    ) throws TagServiceException
    {
        // The mode parameter selects the page variant: "edit", "view", or anything else (including
        // absent), which means neither.
        boolean isEdit = "edit".equals(mode);
        request.setAttribute("isEdit", isEdit);

        boolean isView = "view".equals(mode);
        request.setAttribute("isView", isView);

        request.setAttribute("tagID", tagID);

        if( page != null) {
            // The page value is converted to XML entities before it goes into the request for the
            // JSP.
            request.setAttribute("page", XmlTreeWalker.convertToXmlEntities(page) );
        }

        // Set the Crumb value
        String crumb;
        // The crumb's message key follows the mode, e.g. mode=edit gives the "Search" message and
        // no mode gives "asset.search.filter.search.title".
        if( isEdit )
        {
            crumb = m_messageSource.getMessage("Search", null, locale);
        }
        else if( isView )
        {
            crumb = m_messageSource.getMessage("Search.Filter", null, locale);
        }
        else
        {
            crumb = m_messageSource.getMessage( "asset.search.filter.search.title", null, locale);
        }

        request.setAttribute("crumb", crumb);

        // Load the tag if provided
        IdentifiableTag tag = tagID != null ? m_tagService.getTag(new TagID(tagID)) : null;

        // isNew is true when no tagid was given and also when the given ID matches no tag.
        boolean isNew = (tag==null);
        request.setAttribute("isNew", isNew);

        // Existing-tag attributes are added only when a tag was loaded, so the page must not rely
        // on them when isNew is true.
        if( !isNew )
        {
            request.setAttribute("tagName", tag.getName() );
            request.setAttribute("tagID", tagID);
            request.setAttribute("tagSummary", m_tagService.getTagSummary(tag.getID()));
            request.setAttribute("tagType", tag.getType());
            request.setAttribute("tagColor", tag.getColor());
        }

        // forward to search jsp
        return "tags/tagSearch";
    }

    @RequestMapping(value = "/tag/criteria", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public String getTagSearchCriteria(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("tagID") int tagID)
    {
        // Load Tag
        IdentifiableTag tag = m_tagService.getTag( new TagID( tagID));

        // The assembler's output for the tag is returned as a string; a missing tag gives null
        // rather than an exception.
        if( null != tag)
        {
            // Convert Tag in JSON String
            return m_searchCriteriaAssembler.marshalTag( tag).toString();
        }

        return null;
    }

    @RequestMapping(value = "/tag/criteria", method = RequestMethod.POST)
    @ResponseBody
    public String saveTagSearchCriteria(Locale locale, @RequestParam("entityid") int tagID,
                                         @RequestBody ObjectNode node)
            throws TagServiceException, TagCycleException, IOException, TagException
    {

        IdentifiableTag tag = m_tagService.getTag( new TagID( tagID));
        Map<String, String> results = new HashMap<String, String>();
        // Saving requires both an existing tag and a searchCriteria field at the top level of the
        // body; if either is missing, the "does not exist" message is returned.
        if( tag != null && node.has("searchCriteria"))
        {
            // findValue checks the node itself before its descendants, and has() already confirmed
            // the top-level field, so that field's value is the one used.
            JsonNode searchCriteriaNode = node.findValue("searchCriteria");

            SearchCriteria searchCriteria = null != searchCriteriaNode ?
                    m_searchCriteriaAssembler.unmarshalSearchCriteriaJSON(searchCriteriaNode.toString(), locale) :
                    null;

                    // The service accepts a list of tags; here it receives just the one tag being
                    // edited.
                    m_tagService.setTagSearchCriteria(Arrays.asList(tag), searchCriteria);
            results.put("response", "success.");
        }
        else
        {
            results.put("message", m_messageSource.getMessage("tag.search.tag.does.not.exist", null, locale));
        }

        // The outcome is written as a JSON string, e.g. {"response":"success."} on success or
        // {"message":"..."} otherwise.
        return m_objectMapper.writeValueAsString(results);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/tags/{tagID}", method = RequestMethod.PUT)
    @ResponseBody
    public boolean updateTag(@PathVariable("tagID") Integer tagID, @RequestParam("tagName") String tagName, @RequestParam(value = "tagColor", required = false) String tagColor)
            throws TagCycleException, TagServiceException, TagException
    {
        // The name always changes; the color changes only for a CUSTOM tag given a non-blank
        // color, so other types keep their color.
        IdentifiableTag tag = m_tagService.getTag(new TagID(tagID));
        tag.setName(tagName);

        if( tag.getType().equals("CUSTOM") && !org.apache.commons.lang3.StringUtils.isBlank(tagColor))
        {
            tag.setColor(tagColor);
        }

        return m_tagService.updateTag(tag);
    }

    /**
     * Only tags not already IdentifiableTag are created; existing ones in the body are skipped and
     * are not included in the returned list.
     */
    @RequestMapping(value = "/tag", method =
        { RequestMethod.PUT })
    @ResponseBody
    public List<IdentifiableTag> addTags(@RequestBody List<Tag> tags) throws TagCycleException, TagServiceException, TagException
    {
        List<Tag> newTags = new ArrayList<Tag>();
        for (Tag tag : tags)
        {
            if ( !(tag instanceof IdentifiableTag) )
            {
                // Set Tag Value if it's not a criticality tag.
                if( !tag.getType().equals("CRITICALITY"))
                {
                    // Non-criticality tags take their name as their value, e.g. a LOCATION tag
                    // named "Lab" gets value "Lab"; criticality tags keep the value that was sent.
                    tag.setValue(tag.getName());
                }

                tag.setSource(m_oemConfigProvider.getOEMConfig().getProductName());
                tag.setCreatorUserID(m_userIDProvider.getID());
                tag.setCreationDate(new Date());

                newTags.add(tag);
            }
        }

        List<IdentifiableTag> addedTags = new ArrayList<IdentifiableTag>();
        // The service is called only for a non-empty list; otherwise the empty list is returned.
        if (newTags.size() > 0)
        {
            addedTags = m_tagService.createTags(newTags);
        }

        return addedTags;
    }

    @RequestMapping(value = "/tag/{tagID}/sites/csv", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    public void getSitesCSVByTag(HttpServletRequest  request, HttpServletResponse response,
                            @PathVariable("tagID") int tagID,
                            @RequestParam("table-id") String tableId,
                            @CookieValue("time-zone-offset") String offset,
                            Locale locale)
            throws SiteServiceException, NumberFormatException, IOException
    {
        // Retrieve Search Criteria
        PageCriteria pageCriteria = buildPageCriteria("-1", -1, 0, "name", null, tableId);
        // The page criteria are marked to load everything, so the export holds every tagged site
        // rather than one page.
        pageCriteria.setLoadAll(true);

        IdentifiableTag identifiableTag = m_tagService.getTag( new TagID(tagID));

        Page<Site> taggedSites = m_siteService.getSites(identifiableTag.getID(), pageCriteria);
        // With no sites, nothing is written; the time-zone cookie is also parsed only here, so a
        // non-numeric offset throws NumberFormatException only when there is data to export.
        if( taggedSites.getRecords().size() > 0)
        {
            writeSiteData(request, response, identifiableTag, taggedSites.getRecords(), TimeUtils.getTimeZone(Integer.parseInt(offset)), locale);
        }
    }

    @RequestMapping(value = "/tag/{tagID}/assetgroups/csv", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    public void getAssetGroupsCSVByTag(HttpServletRequest  request, HttpServletResponse response,
                                 @PathVariable("tagID") int tagID,
                                 @RequestParam("table-id") String tableId,
                                 @CookieValue("time-zone-offset") String offset,
                                 Locale locale)
            throws SiteServiceException, NumberFormatException, IOException
    {
        // Retrieve Search Criteria
        PageCriteria pageCriteria = buildPageCriteria("-1", -1, 0, "name", null, tableId);
        // As with sites, the export loads all tagged asset groups before writing.
        pageCriteria.setLoadAll(true);

        IdentifiableTag identifiableTag = m_tagService.getTag( new TagID(tagID));

        org.springframework.data.domain.Page<IdentifiableAssetGroup> taggedAssetGroups = m_assetGroupService.getAssetGroupsByTagID(identifiableTag.getID(), pageCriteria.toPageable());
        // An empty result writes nothing, and the offset cookie is parsed only when there are
        // rows.
        if( taggedAssetGroups.getContent().size() > 0)
        {
            writeAssetGroupData(request, response, identifiableTag, taggedAssetGroups.getContent(), TimeUtils.getTimeZone(Integer.parseInt(offset)), locale);
        }
    }

    @RequestMapping(value = "/tag/all/csv", method =
            { RequestMethod.GET, RequestMethod.HEAD })
    public void getTagsSearchCSV(HttpServletRequest  request,
                           HttpServletResponse response,
                           @RequestParam("table-id") String tableId,
                           @RequestParam(value = "allWords", required = false) String allWords,
                           @RequestParam(value = "phrase", required = false) String phrase,
                           @CookieValue("time-zone-offset") String offset,
                           Locale locale)
            throws IOException
    {
        // Retrieve Search Criteria
        PageCriteria pageCriteria = buildPageCriteria("-1", -1, 0, "name", null, tableId);
        // Loads every tag, or every search match, without paging.
        pageCriteria.setLoadAll(true);

        org.springframework.data.domain.Page<Pair<IdentifiableTag, Integer>> tags = null;
        FTSearchCriteria criteria = SearchUtils.parseSearch(allWords, phrase);
        if( criteria == null )
        {
            // Null type and ID lists are passed for the unfiltered case, whereas the table listing
            // passes lists.
            tags = m_tagService.getTagsWithAssetCount(null, null, pageCriteria.toPageable());
        } else {
            tags = m_tagService.getTagsWithAssetCount(criteria, pageCriteria.toPageable());
        }

        // Written even when there are no tags, so the download can be just the header row.
        writeTagData(request, response, tags.getContent(), TimeUtils.getTimeZone(Integer.parseInt(offset)), locale);
    }

    @RequestMapping(value = "/tag/csv", method =
        { RequestMethod.GET, RequestMethod.HEAD })
    public void getTagsCSV(HttpServletRequest  request, HttpServletResponse response, @RequestParam("table-id") String tableId,
                           @CookieValue("time-zone-offset") String offset, Locale locale) throws IOException
    {
        // Retrieve Search Criteria
        PageCriteria pageCriteria = buildPageCriteria("-1", -1, 0, "name", null, tableId);
        pageCriteria.setLoadAll(true);

        org.springframework.data.domain.Page<Pair<IdentifiableTag, Integer>> tags = m_tagService.getTagsWithAssetCount(null, null, pageCriteria.toPageable());
        // Unlike the search export, an empty tag list writes nothing.
        if( tags.getContent().size() > 0)
        {
            writeTagData(request, response, tags.getContent(), TimeUtils.getTimeZone(Integer.parseInt(offset)), locale);
        }
    }

    @ExceptionHandler(TagNotFoundException.class)
    public void handleTagNotFoundException(TagNotFoundException e, HttpServletRequest request,
                                           HttpServletResponse response, Locale locale)
            throws IOException, NoSuchMessageException, ServletException
    {
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        // Logs the exception, then forwards with 404 and a body wrapping the localized
        // "tags.detail.not.found" message, e.g. "<Error>message</Error>".
        forwardError(request, response, HttpStatus.NOT_FOUND, e, String.format("<Error>%s</Error>", m_messageSource.getMessage("tags.detail.not.found", null, locale)));
    }

    @ExceptionHandler(TagCriticalityCriteriaException.class)
    @ResponseBody
    public Map<String, String> handleTagCriticalityCriteriaException(TagCriticalityCriteriaException e, Locale locale) throws IOException
    {
        // Answers as a JSON map with a localized failure response and an explanation that the
        // criticality criteria tag is applied.
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        Map<String, String> results = new HashMap<String, String>();
        results.put("response", m_messageSource.getMessage("failureResponse.message", null, locale));
        results.put("message", m_messageSource.getMessage("tag.errorcode.criticality.criteria.tag.applied", null, locale));

        return results;
    }

    @RequestMapping(value = "/tag/existing/criteria", method = RequestMethod.POST)
    @ResponseBody
    public Pair<Integer, List<IdentifiableTag>> getTagsWithExistingCriteria(HttpServletRequest request, @RequestBody List<TagID> tagIDs)
            throws TagCycleException, TagServiceException, TagException

    {
        // The service returns a count alongside the tags; both are sent back as one Pair.
        return m_tagService.getTagsWithExistingSearchCriteria(tagIDs);
    }

    // helpers
    private void writeTagData(HttpServletRequest request, HttpServletResponse response, List<Pair<IdentifiableTag, Integer>> tagData, TimeZone tz, Locale locale)
            throws NoSuchMessageException, IOException
    {

        // Streams the tag CSV: name, localized type, asset count and source for each tag. Null
        // data is rejected before the response is touched, so no download headers are set in that
        // case.
        if( null == tagData)
        {
            throw new IllegalArgumentException("The tag data cannot be null");
        }

        ServletOutputStream sos = response.getOutputStream();

        if( null == sos)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        // Content type, filename and encoding are set before anything is written, because headers
        // cannot change once output has been committed.
        response.setContentType("plain/text");
        response.setHeader("Content-Disposition", "attachment; filename=Tags.csv");
        response.setLocale(locale);
        response.setCharacterEncoding("UTF-8");

        // Try-with-resources closes the CSV writer when the rows are done or when writing throws.
        try (CSVWriter csv = new CSVWriter(new OutputStreamWriter(sos))) {
            // write the headers
            csv.cell(m_messageSource.getMessage("Name", null, locale));
            csv.cell(m_messageSource.getMessage("Type", null, locale));
            csv.cell(m_messageSource.getMessage("asset.tag.listing.table.column.no_Assets", null, locale));
            csv.cell(m_messageSource.getMessage("Source", null, locale));
            csv.endRow();

            String typeName = null;
            for (Pair<IdentifiableTag, Integer> result : tagData) {
                Tag tag = result.getA();
                csv.cell(tag.getName()); // Name

                typeName = null;
                // Known types map to localized labels, e.g. "OWNER" gives the "Owner" message;
                // CUSTOM and any unrecognized type both get "Custom".
                switch (tag.getType()) {
                    case "OWNER":
                        typeName = m_messageSource.getMessage("Owner", null, locale);
                        break;
                    case "LOCATION":
                        typeName = m_messageSource.getMessage("Location", null, locale);
                        break;
                    case "CRITICALITY":
                        typeName = m_messageSource.getMessage("Criticality", null, locale);
                        break;
                    case "CUSTOM":
                    default:
                        typeName = m_messageSource.getMessage("Custom", null, locale);
                        break;
                }

                csv.cell(typeName);
                // A null count is written as the text "null" by String.valueOf.
                csv.cell(String.valueOf(result.getB()));

                String csvString = tag.getSource();

                // A tag without a source gets an empty cell so every row keeps four columns.
                csv.cell(csvString != null ? csvString : "");
                csv.endRow();
            }
        }
    }

    private void writeSiteData(HttpServletRequest request, HttpServletResponse response, Tag tag, Collection<Site> siteData, TimeZone tz, Locale locale)
            throws IOException
    {

        // Same pattern as writeTagData, with six columns: tag name, site name, assets,
        // vulnerabilities, risk score and a Static or Dynamic label.
        if( null == siteData)
        {
            throw new IllegalArgumentException("The asset data cannot be null");
        }

        ServletOutputStream sos = response.getOutputStream();
        if( null == sos)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        response.setContentType("plain/text");
        response.setHeader("Content-Disposition", "attachment; filename=TagSites.csv");
        response.setLocale( locale);
        response.setCharacterEncoding("UTF-8");

        try( CSVWriter csv = new CSVWriter( new OutputStreamWriter(sos) ) )
        {
            // write the headers
            csv.cell(m_messageSource.getMessage("context.tag.name.lowercase.label", null, locale));
            csv.cell(m_messageSource.getMessage("siteNameExportName.label", null, locale));
            csv.cell(m_messageSource.getMessage("Assets", null, locale));
            csv.cell(m_messageSource.getMessage("vulnCountExportName.label", null, locale)); // Vulnerability Count
            csv.cell(m_messageSource.getMessage("riskScoreExportName.label", null, locale)); // Risk Score
            csv.cell(m_messageSource.getMessage("Type", null, locale));
            csv.endRow();

            String csvString = null;
            for( Site site : siteData)
            {
                csv.cell(tag.getName());

                csv.cell( site.getName());

                // Asset Count
                csv.cell( String.valueOf(site.getAssetCount()) );

                // Total Vulnerability Count
                csv.cell( String.valueOf(site.getTotalVulns()));

                // Risk Score
                csv.cell( String.valueOf(site.getRiskScore()));

                // Type
                csvString = m_messageSource.getMessage(site.isDynamic() ? "Dynamic" : "Static", null, locale);
                // The type column is the localized "Dynamic" or "Static" label taken from the
                // site's dynamic flag.
                csv.cell( csvString );

                csv.endRow();
            }
        }
    }

    private void writeAssetGroupData(HttpServletRequest request, HttpServletResponse response, Tag tag, List<IdentifiableAssetGroup> assetGroupData, TimeZone tz, Locale locale)
            throws IOException
    {

        // Same pattern for asset groups; the figures come from each group's synopsis, not from the
        // group itself.
        if( null == assetGroupData)
        {
            throw new IllegalArgumentException("The asset data cannot be null");
        }

        ServletOutputStream sos = response.getOutputStream();
        if( null == sos)
        {
            throw new IllegalArgumentException("The output stream to write the asset data cannot be null");
        }

        response.setContentType("plain/text");
        response.setHeader("Content-Disposition", "attachment; filename=TagAssetGroups.csv");
        response.setLocale( locale);
        response.setCharacterEncoding("UTF-8");

        try( CSVWriter csv = new CSVWriter( new OutputStreamWriter(sos) ) )
        {
            // write the headers
            csv.cell(m_messageSource.getMessage("context.tag.name.lowercase.label", null, locale));
            csv.cell(m_messageSource.getMessage("Asset.Group", null, locale));
            csv.cell(m_messageSource.getMessage("Assets", null, locale));
            csv.cell(m_messageSource.getMessage("vulnCountExportName.label", null, locale)); // Vulnerability Count
            csv.cell(m_messageSource.getMessage("riskScoreExportName.label", null, locale)); // Risk Score
            csv.cell(m_messageSource.getMessage("Type", null, locale));
            csv.endRow();

            String csvString = null;
            for( AssetGroup value: assetGroupData)
            {
                // The vulnerability column sums severe, critical and moderate counts from the
                // synopsis, e.g. 2 + 3 + 5 gives 10.
                AssetGroupSynopsis assetGroupSynopsis = value.getAssetGroupSynopsis();

                csv.cell(tag.getName());

                csv.cell( value.getGroupName());

                // Asset Count
                csv.cell( String.valueOf(assetGroupSynopsis.getNumAssets()) );

                // Total Vulnerability Count
                csv.cell( String.valueOf(assetGroupSynopsis.getNumSevereVulnerabilities() + assetGroupSynopsis.getNumCriticalVulnerabilities() + assetGroupSynopsis.getNumModerateVulnerabilities()));

                // Risk Score
                csv.cell( String.valueOf(assetGroupSynopsis.getRiskScore()));

                // Type
                csvString = m_messageSource.getMessage(value.isDynamic() ? "Dynamic" : "Static", null, locale);
                // Like the site export, the last cell is the localized "Dynamic" or "Static"
                // label.
                csv.cell( csvString );

                csv.endRow();
            }
        }
    }
}
