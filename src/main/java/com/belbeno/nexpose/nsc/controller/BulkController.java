package com.belbeno.nexpose.nsc.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.TagCycleException;
import com.belbeno.nex.domain.tag.TagException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.nsc.controller.bulk.resource.AddressList;
import com.belbeno.nexpose.nsc.controller.bulk.resource.FileDataDTO;
import com.belbeno.nexpose.nsc.controller.bulk.resource.FileLineLengthException;
import com.belbeno.nexpose.tags.ITagService;
import com.belbeno.nexpose.tags.TagNotFoundException;
import com.belbeno.nexpose.tags.TagServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * BulkController handles bulk processing of assets to support actions with large numbers of assets.
 * Current use is parsing a file of IPs and DNS names to add assets to a tag.
 */
@PrivateAPI
public class BulkController extends BaseTableController
{
    /**
     * Set the TagService.
     * @param tagService the TagService to use.
     */
    public void setTagService(ITagService tagService)
    {
        m_tagService = Objects.requireNonNull(tagService, "The tag service parameter cannot be null");
    }

    /**
     * Sets the AssetRepository.
     * @param assetRepository to use.
     */
    public void setAssetRepository(AssetRepository assetRepository)
    {
        m_assetRepository = Objects.requireNonNull(assetRepository, "The asset repository parameter cannot be null");
    }

    /**
     * Returns FileDataDTO containing the number of lines in the file which were parsed and a set of AssetIDs for assets
     * whose IP or DNS match those in the file.
     * @param file The file to parse.
     * @return The parsed file data.
     * @throws InvalidFileTypeException If file.getContentType() is not "text/*".
     * @throws FileLineLengthException If any line exceeds the maximum supported length.
     * @throws IOException if any unknown problem occurs reading the file.
     */
    @RequestMapping(value = "/bulk/assets", method = RequestMethod.POST)
    @ResponseBody
    public FileDataDTO getAssetIDs(@RequestParam("addressFile") MultipartFile file) throws InvalidFileTypeException, IOException
    {
        if (file.getContentType().startsWith("text/"))
        {
            AddressList list = new AddressList(file);
            Set<AssetID> assetIDs = m_assetRepository.getAssetsByIP(list.getIPs());
            // Hostname matches are added to the same set, so an asset matched by both IP and name
            // appears once. The set returned by getAssetsByIP must accept additions.
            assetIDs.addAll(m_assetRepository.getAssetsByHostname(list.getDNSs()));
            // The count is the parsed addresses, not the matched assets. For example, 3 IPs and 2
            // names give 5 even when nothing matched.
            return new FileDataDTO(list.getIPs().size() + list.getDNSs().size(), assetIDs, list.getErrors());
        }

        throw new InvalidFileTypeException("Incorrect file type, text/* required.", "text/*");
    }


    /**
     * Tags the assets supplied in bulkTagDTO with the supplied tags.
     * @param bulkTagDTO the assets and tags to add.
     * @return the total number of assets newly added, which can be less than the number of assets supplied
     * in bulkTagDTO as some assets may have had duplicate or self inherited tags.
     * @throws TagNotFoundException
     * @throws TagServiceException
     * @throws TagException
     * @throws TagCycleException
     */
    @RequestMapping(value="/bulk/tag", method = RequestMethod.PATCH)
    @ResponseBody
    public int appendToTag(@RequestBody BulkAssetTagDTO bulkTagDTO)
            throws TagNotFoundException, TagServiceException, TagException, TagCycleException
    {
        int addedAssets = 0;
        // getTags resolves every tag first, so an unknown tag ID aborts before any asset is
        // changed.
        for (IdentifiableTag tag : getTags(bulkTagDTO.getTags()))
        {
            // Example: assets {1,2,3}, tag A holds {1}, tag B holds {}. A gets {2,3} and B gets
            // {1,2,3}, each from a copy of the selection. The result is 5.
            Set<AssetID> assets = new HashSet<AssetID>(bulkTagDTO.getAssets());
            assets.removeAll(tag.getAssets());
            m_tagService.addTagToAssets(tag, new ArrayList<AssetID>(assets));
            addedAssets += assets.size();
        }
        // This is the total across tags.
        return addedAssets;
    }

    /**
     * Replaces all manually assigned assets on the tag(s) with the supplied assets and adds the supplied tags to the
     * supplied assets.
     * @param bulkTagDTO the assets and tags to add.
     * @return the total number of assets newly added, which can be less than the number of assets supplied in bulkTagDTO
     * as some assets may have had duplicate or self inherited tags.
     * @throws TagNotFoundException
     * @throws TagServiceException
     * @throws TagException
     * @throws TagCycleException
     */
    @RequestMapping(value="/bulk/tag", method = RequestMethod.PUT)
    @ResponseBody
    public int overrideTag(@RequestBody BulkAssetTagDTO bulkTagDTO)
            throws TagNotFoundException, TagServiceException, TagException, TagCycleException
    {
        Set<AssetID> bulkTagAssets = bulkTagDTO.getAssets();
        int addedAssets = 0;
        for (IdentifiableTag tag : getTags(bulkTagDTO.getTags()))
        {
            // The sources of the assets on the tag as it was when loaded.
            Map<AssetID, Collection<String>> tagAssetSources = m_tagService.getTagAssetSources(tag.getID(), tag.getAssets());

            // get assets that are manually assigned to the tag.
            Set<AssetID> taskTagAssets = tagAssetSources.entrySet().stream().filter(entry -> entry.getValue().contains("T")).map(Map.Entry::getKey).collect(Collectors.toSet());

            // if the manually assigned assets on the tag are not in the selected assets remove them from the tag.
            taskTagAssets.removeAll(bulkTagAssets);
            // The remove call is skipped when there is nothing to take off the tag.
            if (!taskTagAssets.isEmpty())
                m_tagService.removeTagFromAssets(tag.getID(), new ArrayList<AssetID>(taskTagAssets));

            // add the tag to all selected assets that lack it, leaving the selection whole for the next tag
            Set<AssetID> newTagAssets = new HashSet<AssetID>(bulkTagAssets);
            newTagAssets.removeAll(tag.getAssets());
            m_tagService.addTagToAssets(tag, new ArrayList<AssetID>(newTagAssets));
            addedAssets += newTagAssets.size();
        }
        return addedAssets;
    }

    /**
     * Returns a 400 and error message for file type exceptions.
     * @param e The file type exception.
     * @param locale The current browser locale.
     * @return The error message.
     */
    @ExceptionHandler(InvalidFileTypeException.class)
    @ResponseStatus(code = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleInvalidFileTypeException(InvalidFileTypeException e, Locale locale)
    {
        // Each handler logs the exception and falls back to its message when the message key is
        // missing.
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        return m_messageSource.getMessage("tag.select.add.assetsFromFile.error.fileType",
                new Object[]{e.getAcceptedTypes()}, e.getMessage(), locale);
    }

    /**
     * Returns a 400 and error message when an IOException occurs reading the file.
     * @param e The IO exception.
     * @param locale The current browser locale.
     * @return The error message.
     */
    @ExceptionHandler(IOException.class)
    @ResponseStatus(code = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleIOException(IOException e, Locale locale)
    {
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        return m_messageSource.getMessage("tag.select.add.assetsFromFile.error.io",
                null, e.getMessage(), locale);
    }

    /**
     * Returns a 400 and error message when line in the file exceeds the maximum supported length.
     * @param e The exception.
     * @param locale The current browser locale.
     * @return The error message.
     */
    @ExceptionHandler(FileLineLengthException.class)
    @ResponseStatus(code = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleFileLineLengthException(FileLineLengthException e, Locale locale)
    {
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        return m_messageSource.getMessage("tag.select.add.assetsFromFile.error.maxLineLength",
                new Object[]{e.getLineNumber()}, e.getMessage(), locale);
    }

    /**
     * Returns a 400 and error message when a requested tag cannot be found.
     * @param e The exception.
     * @param locale The current browser locale.
     * @return The error message.
     */
    @ExceptionHandler(TagNotFoundException.class)
    @ResponseStatus(code = HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleTagNotFoundException(TagNotFoundException e, Locale locale)
    {
        LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
        return m_messageSource.getMessage("tags.detail.not.found",
                new Object[]{e.getTagID().getID()}, e.getMessage(), locale);
    }

    /**
     * Looks tags up in the set's iteration order. The first unknown ID throws
     * TagNotFoundException, which the handler above reports as a 400.
     */
    private List<IdentifiableTag> getTags(Set<TagID> tagIDs) throws TagNotFoundException
    {
        List<IdentifiableTag> tags = new ArrayList<>();
        for (TagID tagID : tagIDs)
        {
            IdentifiableTag tag = m_tagService.getTag(tagID);
            if (tag == null)
            {
                throw new TagNotFoundException(tagID.getID());
            }
            tags.add(tag);
        }
        return tags;
    }

    private ITagService m_tagService;
    private AssetRepository m_assetRepository;
}
