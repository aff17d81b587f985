/*
 * Backs the search page and its type-ahead lookups. forwardSearch copies the query parameters and
 * fixed column flags onto the request and returns a view name. The three JSON methods pass a
 * pattern and a row limit to the site, asset group or tag service and return the matches.
 * searchAssetCollection runs the site and asset group searches with the same pattern and limit and
 * returns both under fixed keys. The services are set through setters, and only the tag service is
 * null-checked when it is set.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.assetgroups.IAssetGroupService;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@PrivateAPI
public class SearchController extends BaseController {

    /**
     * Set by the setters below; each search method calls its service directly, so the service must
     * be set before the first request.
     */
    private IAssetGroupService m_assetGroupService;
    private SiteService m_siteService;
    private ITagService m_tagService;

    public void setAssetGroupService(IAssetGroupService assetGroupsService) {
        m_assetGroupService = assetGroupsService;
    }

    public void setSiteService(final SiteService siteService) {
        m_siteService = siteService;
    }

    /**
     * Sets the {@link ITagService}
     *
     * @param tagService The {@link ITagService}.
     */
    public void setTagService(final ITagService tagService) {
        // A missing tag service fails here with a NullPointerException when the controller is
        // wired, not on the first tag search.
        m_tagService = Objects.requireNonNull(tagService, "The tag service cannot be null");
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value={"/search/search.jsp"}, method={RequestMethod.GET, RequestMethod.HEAD})
    public String forwardSearch(HttpServletRequest request, @RequestParam(value = "phrase", required = false) String phrase,
                                @RequestParam(value = "allWords", required = false) String allWords) {

        // Both parameters are optional, so either attribute may be null when the query string
        // leaves it out.
        request.setAttribute("phrase", phrase);
        request.setAttribute("allWords", allWords);
        // These three flags are the same fixed strings on every request, whatever the query.
        request.setAttribute("hideScanEngine", "true");
        request.setAttribute("showDefaultColumns", "true");
        request.setAttribute("showAdminColumns", "false");

        // A view name, not a response body, because this method has no @ResponseBody.
        return "search/search";
    }

    /**
     * Returns a map of asset collections.
     *
     * @param pattern    The search pattern, which must be present.
     * @param maxResults The max number of results return, or null to default
     * @return The map of asset collection.
     */
    @RequestMapping(value = "/search/assetcollections", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Map<String, Collection<IdentifiableAssetCollection<?>>> searchAssetCollection(@RequestParam(value = "term") final String pattern,
                                                                                         @RequestParam(value = "limit", required = false, defaultValue = "5") final Integer maxResults) {
        // The keys "sites" and "groups" name the two lists in the JSON body; either list may be
        // empty.
        Map<String, Collection<IdentifiableAssetCollection<?>>> assetCollection = new HashMap<>();

        // Add sites
        Collection<IdentifiableAssetCollection<?>> sites = new ArrayList<>();
        // The limit parameter defaults to 5 here, so "term=web" with no limit asks for up to 5
        // sites, built with a starting value of 0L.
        PageCriteria pageInfo = new PageCriteria(maxResults, 0L);
        Map<String, Boolean> columnPreferences = new HashMap<>(1);
        // The preference key is an expression on the site name's length, passed with true through
        // PageCriteria to the site search.
        columnPreferences.put("character_length(site_name)", true);
        pageInfo.setColumnPreferences(columnPreferences);
        // The site search takes the PageCriteria as is and returns records; the group search below
        // needs it converted with toPageable and returns content.
        sites.addAll(m_siteService.searchSites(pattern, pageInfo).getRecords());
        assetCollection.put("sites", sites);

        // Add asset groups
        Collection<IdentifiableAssetCollection<?>> assetGroups = new ArrayList<>();
        // A second criteria object, so the group name preference is not mixed into the site
        // criteria.
        PageCriteria assetGroupPageInfo = new PageCriteria(maxResults, 0L);
        Map<String, Boolean> groupNameColumnPreferences = new HashMap<>(1);
        groupNameColumnPreferences.put("character_length(group_name)", true);
        assetGroupPageInfo.setColumnPreferences(groupNameColumnPreferences);
        assetGroups.addAll(m_assetGroupService.searchAssetGroups(pattern, assetGroupPageInfo.toPageable()).getContent());
        assetCollection.put("groups", assetGroups);

        return assetCollection;
    }

    /**
     * @param pattern    The search pattern, which must be present.
     * @param maxResults The max number of results return, or null to default
     * @return The collection of asset groups of which the text matches the pattern ('like').
     */
    @RequestMapping(value = "/search/assetgroups", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Collection<IdentifiableAssetCollection<AssetGroupID>> getAssetGroups(@RequestParam(value = "term") final String pattern,
                                                                                @RequestParam(value = "limit", required = false, defaultValue = "10") final Integer maxResults) {
        // Same group search as in searchAssetCollection, but the limit defaults to 10 rather than
        // 5.
        PageCriteria pageInfo = new PageCriteria(maxResults, 0L);
        Map<String, Boolean> columnPreferences = new HashMap<>(1);
        columnPreferences.put("character_length(group_name)", true);
        pageInfo.setColumnPreferences(columnPreferences);
        return m_assetGroupService.searchAssetGroups(pattern, pageInfo.toPageable()).getContent();
    }

    /**
     * @param hint The search hint, which must be present.
     * @param tagType The tag type.
     * @return The collection of tag views of which the text matches the hint ('like').
     */
    @RequestMapping(value = "/search/tags", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Collection<TagDTO> getTags(@RequestParam("hint") final String hint,
                                      @RequestParam(value = "tagtype", required = false) final String tagType) {
        // With no tagtype every type in Tag.VALID_TYPES is searched; otherwise only the one given,
        // as a one-element list.
        List<String> types = null;
        if (tagType == null) {
            types = Arrays.asList(Tag.VALID_TYPES);
        } else {
            types = Arrays.asList(tagType);
        }

        // Each match is wrapped in a TagDTO, in the order the tag service returns them.
        Collection<? extends IdentifiableTag> tagSearchResults = m_tagService.searchTags(hint, types).getContent();
        Collection<TagDTO> searchResults = new ArrayList<TagDTO>();
        for (IdentifiableTag t : tagSearchResults) {
            searchResults.add(new TagDTO(t));
        }
        return searchResults;
    }
}
