package com.belbeno.nexpose.nsc.content.load;

import com.belbeno.extension.ExtensionException;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.nexpose.nsc.content.DBVulnImporter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Imports the vulnerability content of the languages other than the default one, from the
 * localization jars of the extensions.
 */
public class LocalizedStrings implements ILoadState
{
    private final DBVulnImporter m_importer;
    private final IExtensionManager m_extensionManager;
    private final File m_pluginsDir;

    public LocalizedStrings(DBVulnImporter importer, IExtensionManager extensionManager, File pluginsDir)
    {
        m_importer = Objects.requireNonNull(importer);
        m_extensionManager = extensionManager;
        m_pluginsDir = pluginsDir;
    }

    @Override
    public void load(LoadStateContext context)
    {
        try
        {
            m_importer.loadLocalizedStrings(m_extensionManager, m_pluginsDir);
        }
        catch (IOException | SQLException | ExtensionException e)
        {
            throw new RuntimeException("Failed to import the localized vulnerability content.", e);
        }
    }
}
