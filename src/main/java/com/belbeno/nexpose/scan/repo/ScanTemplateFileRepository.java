/*
 * Keeps scan templates as XML files in a directory, using the base file repository for storage,
 * plus a map from template title to template ID for lookups by name. Tenant titles are keyed
 * through getSiloResourceID; other titles are keyed as they are. The map is filled from every
 * resource name at construction. Create, remove and update change it only after the file operation
 * succeeds, because a failure throws first. Files are parsed by one shared importer and written by
 * ScanTemplateExporter. Listings select resource names by the prefixes "global", "builtin" or
 * "silo:" plus the tenant ID.
 */
package com.belbeno.nexpose.scan.repo;

import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.repositories.ExistingResourceException;
import com.belbeno.assessment.policy.repositories.ImmutableResourceException;
import com.belbeno.assessment.policy.repositories.MissingResourceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.scan.ScanTemplateCiphers;
import com.belbeno.nexpose.scan.ScanTemplateExporter;
import com.belbeno.nexpose.scan.ScanTemplateImporter;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Used to provide access to scan templates from a file system directory.
 *
 */
public class ScanTemplateFileRepository extends BaseFileRepository<BaseScanTemplate> implements IScanTemplateRepository
{
    /**
     * Handed to the base class through getFilePatterns, so only .xml files are matched.
     */
    final private static String[] FILE_PATTERNS =
    {
        "*.xml"
    };
    private ScanTemplateImporter m_importer;

    /**
     * Keys are bare titles or tenant-scoped title keys; values are template IDs. A title appears
     * once, so a second template with the same key replaces the first mapping.
     */
    private Map<String, String> m_nameMap = new HashMap<String, String>();

    public ScanTemplateFileRepository(File directory) throws IOException
    {
        super(directory);
        m_importer = new ScanTemplateImporter(new ScanTemplateCiphers());
        // Resolves every resource name through getScanTemplate, so the importer has to be set
        // first.
        initializeNameMap();
    }

    @Override
    public void createCustomScanTemplate(BaseScanTemplate template) throws ExistingResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			// If creation throws, the method exits before the name map is changed.
			super.createCustomResource(template.getID(), template);
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

    	m_nameMap.put(template.getDescriptor().getTitle(), template.getID());
    }

    @Override
    public void createCustomScanTemplate(SiloID tenantID, BaseScanTemplate template) throws ExistingResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			super.createCustomResource(tenantID, template.getID(), template);
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

    	// The tenant template is keyed by its title combined with the tenant, so identical titles
    	// in different tenants do not collide.
    	m_nameMap.put(getSiloResourceID(tenantID, template.getDescriptor().getTitle()), template.getID());
    }

    @Override
    public String getAvailableScanTemplateName(String name)
    {
    	final String originalName = name;
    	// Only the ID derived from the name as given is checked for validity; the numbered
    	// variants are not checked.
    	String newID = BaseScanTemplate.nameToID(originalName);

    	if(!BaseScanTemplate.isValidID(newID))
    	{
    		throw new IllegalArgumentException("The id " + newID + " is invalid for a scan template.");
    	}

    	int index = 2;

    	// Suffixes start at 2. If "Full audit" is taken, the loop tries "Full audit 2", then "Full
    	// audit 3", until the derived ID is neither a loaded resource nor a global one. The name
    	// is returned, not the ID.
    	while(getResource(newID) != null || isGlobalResource(newID))
    	{
    		name = originalName + " " + Integer.toString(index);
			newID = BaseScanTemplate.nameToID(name);
    		++index;
    	}

    	return name;
    }

	@Override
    public String getAvailableScanTemplateName(SiloID tenantID, String name)
    {
    	final String originalName = name;
    	String newID = BaseScanTemplate.nameToID(originalName);

    	if(!BaseScanTemplate.isValidID(newID))
    	{
    		throw new IllegalArgumentException("The scan template id " + newID + " is invalid");
    	}

    	int index = 2;

    	// The bare ID is checked with getResource, and the tenant check uses isSiloResource
    	// instead of the global check.
    	while(getResource(newID) != null || isSiloResource(tenantID, newID))
    	{
    		name = originalName + " " + Integer.toString(index);
			newID = BaseScanTemplate.nameToID(name);
    		++index;
    	}

    	return name;
    }

    @Override
    public BaseScanTemplate getScanTemplate(String id)
    {
        return (BaseScanTemplate) getResource(id);
    }

    @Override
    public BaseScanTemplate getScanTemplate(SiloID tenantID, String id)
    {
        // Tenant templates are stored under the silo-scoped resource ID, not the plain ID.
        return (BaseScanTemplate) getResource(getSiloResourceID(tenantID, id));
    }

    @Override
    public String getScanTemplateID(String name)
    {
        // Keys match exactly, and an unknown title gives null.
        return m_nameMap.get(name);
    }

    @Override
    public String getScanTemplateID(SiloID tenantID, String name)
    {
        return m_nameMap.get(getSiloResourceID(tenantID, name));
    }

    @Override
    public Collection<BaseScanTemplate> getScanTemplates()
    {
        List<BaseScanTemplate> list = new ArrayList<BaseScanTemplate>();
        // Global templates come before built-in ones, and the caller gets a read-only view.
        list.addAll(getScanTemplates("global"));
        list.addAll(getScanTemplates("builtin"));
        return Collections.unmodifiableCollection(list);
    }

	@Override
    public Collection<BaseScanTemplate> getScanTemplates(SiloID tenantID)
	{
        // The tenant's ID is cast to String to build the "silo:" prefix.
        return Collections.unmodifiableCollection(getScanTemplates("silo:" + (String) tenantID.getID()));
	}

	@Override
    public Collection<BaseScanTemplate> getAvailableScanTemplates(SiloID tenantID)
    {
    	// This repository always throws for this operation.
    	throw new UnsupportedOperationException("File repository does not support the specified operation.");
    }

	@Override
    public boolean isBuiltinScanTemplate(String id)
	{
		return super.isBuiltinResource(id);
	}

	@Override
    public boolean isCustomGlobalScanTemplate(String id)
	{
		return super.isGlobalResource(id);
	}

    @Override
    public void removeCustomScanTemplate(BaseScanTemplate template) throws ImmutableResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			super.removeCustomResource(template.getID());
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

        // The entry is removed under the template's current title.
        m_nameMap.remove(template.getDescriptor().getTitle());
    }

    @Override
    public void removeCustomScanTemplate(SiloID tenantID, BaseScanTemplate template) throws ImmutableResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			super.removeCustomResource(tenantID, template.getID());
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

        m_nameMap.remove(getSiloResourceID(tenantID, template.getDescriptor().getTitle()));
    }

    @Override
    public void updateCustomScanTemplate(BaseScanTemplate template) throws ImmutableResourceException, MissingResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			super.updateCustomResource(template.getID(), template);
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

        // A null tenant tells updateNamedMap to look in the bare-title scope.
        this.updateNamedMap(null, template);
    }

    @Override
    public void updateCustomScanTemplate(SiloID tenantID, BaseScanTemplate template) throws ImmutableResourceException, MissingResourceException, ScanTemplateRepositoryException
    {
    	try
		{
			super.updateCustomResource(tenantID, template.getID(), template);
		}
		catch (IOException ex)
		{
			throw new ScanTemplateRepositoryException(ex);
		}

        this.updateNamedMap(tenantID, template);
    }

    /**
     * A title can change on update, so the old entry is found by its ID value rather than by
     * title. It is then re-added under the new title. Only the first entry holding this ID in the
     * same tenant or bare-title scope is removed. A null tenantID keys the entry by the bare title.
     */
    private void updateNamedMap(SiloID tenantID, BaseScanTemplate newTemplate)
    {
        String originalName = null;

        // Every entry is scanned, because the old title is unknown and only the ID identifies the
        // entry.
        for (Map.Entry<String, String> entry : m_nameMap.entrySet())
        {
            if(entry.getValue().equals(newTemplate.getID()) && isNameInScope(entry.getKey(), tenantID, newTemplate.getID()))
            {
                originalName = entry.getKey();
                break;
            }
        }

        if(null != originalName)
        {
            m_nameMap.remove(originalName);
        }

        // The new key is built the same way as in create, so a later lookup by the new title finds
        // the entry.
        final String id = tenantID == null ? newTemplate.getDescriptor().getTitle() : getSiloResourceID(tenantID, newTemplate.getDescriptor().getTitle());
        m_nameMap.put(id, newTemplate.getID());
    }

    /**
     * Tells whether a map key belongs to the given scope. A null tenantID stands for the bare
     * titles. A key counts as a silo key only if that silo holds a template with the ID.
     */
    private boolean isNameInScope(String name, SiloID tenantID, String id)
    {
        int sepIndex = name.indexOf('#');
        // A key with no '#', or with '#' first, is a bare title and matches only the null scope;
        // "Full audit" gives -1.
        if(sepIndex <= 0)
        {
            return tenantID == null;
        }

        // With no tenant given, the silo is taken from the text before '#', so a tenant key is not
        // mistaken for a bare title.
        SiloID siloID = tenantID == null ? new SiloID(name.substring(0, sepIndex)) : tenantID;
        // The key must rebuild exactly from silo and suffix, and the silo must hold the template.
        // A bare title such as "A#B" fails this and stays in the bare scope.
        boolean siloKey = name.equals(getSiloResourceID(siloID, name.substring(sepIndex + 1)))
            && getScanTemplate(siloID, id) != null;
        // True when the kind of key found, tenant or bare, matches the kind of scope asked for.
        return siloKey == (tenantID != null);
    }

    protected String[] getFilePatterns()
    {
        return FILE_PATTERNS;
    }

    @Override
    protected void persistResource(String id, BaseScanTemplate resource, File file) throws IOException
    {
        // The file stream is closed in finally, whether or not the export throws.
        FileOutputStream fos = new FileOutputStream(file);

        try
        {
            ScanTemplateExporter exporter = new ScanTemplateExporter();
            exporter.export(resource, new OutputStreamWriter(fos));
        }
        finally
        {
        	fos.close();
        }
    }

    @Override
    protected BaseScanTemplate loadResource(InputStream is, String id, String fileName) throws IOException
    {
    	try
    	{
	    	// getScanTemplate returns what the last parse produced, so the parse and the read must
	    	// happen in this order.
	    	m_importer.parse(is);

	    	BaseScanTemplate template = m_importer.getScanTemplate();

	        if (template.getID() == null)
	        {
	        	// A template without an ID gets the file name minus its last extension:
	        	// "discovery.xml" gives "discovery", and a name without a dot is kept whole.
	        	String scanConfigId = fileName;

	            // Remove the extension.
	            int dot = scanConfigId.lastIndexOf('.');
	            if (dot != -1)
	            {
	            	scanConfigId = scanConfigId.substring(0, dot);
	            }

	            template.setID(scanConfigId);
	        }

	        return template;
    	}
    	catch (SAXException ex)
    	{
    		// A SAX parse error is logged and rethrown as an IOException with the same message and
    		// cause.
    		String message = "Could not parse " + fileName;
    		LoggerConstants.DEFAULT_LOGGER.error(message, ex);
    		throw new IOException(message, ex);
    	}
    }

    protected void initializeNameMap()
    {
        Iterator iterator = this.getResourceNames();

        while (iterator.hasNext())
        {
            String resourceID = (String) iterator.next();
            BaseScanTemplate template = this.getScanTemplate(resourceID);

            String name = template.getDescriptor().getTitle();

            // A resource ID with '#' after the first character is a tenant resource.
            // "t1#full-audit" keys its title through getSiloResourceID(new SiloID("t1"), title).
            int sepIndex = resourceID.indexOf('#');

            if(sepIndex > 0)
            {
            	String resourceSiteID = resourceID.substring(0, sepIndex);
                name = this.getSiloResourceID(new SiloID(resourceSiteID), name);
            }

            m_nameMap.put(name, template.getID());
        }
    }

    private Collection<BaseScanTemplate> getScanTemplates(String idPrefix)
    {
        List<BaseScanTemplate> templates = new ArrayList<BaseScanTemplate>();
        // The prefix goes to getResourceNames, and each matching name is loaded with getResource.
        Iterator it = this.getResourceNames(idPrefix);

        while(it.hasNext())
        {
            String id = (String) it.next();
            templates.add(getResource(id));
        }

        return templates;
    }
}
