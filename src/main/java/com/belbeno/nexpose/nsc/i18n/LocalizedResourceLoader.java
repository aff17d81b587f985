/*
 * Loads localized UI strings from JSON files kept in one directory per locale, named by language
 * tag, under a root directory. The public load merges the requested locale's resources and, for
 * any other locale, the default locale's, into one object keyed by language tag, and keeps it in
 * the web cache's native cache keyed by locale. Each directory becomes an object whose keys are
 * its JSON file names without the extension.
 */
package com.belbeno.nexpose.nsc.i18n;

import com.google.common.cache.Cache;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nexpose.nsc.web.cache.WebCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.IOUtils;

public class LocalizedResourceLoader
{
  private File m_localesRootDirectory;
  private WebCache m_webCache;

  public LocalizedResourceLoader(File localesRootDirectory, WebCache cache)
  {
    m_localesRootDirectory = Contracts.nonNullValue(localesRootDirectory, "locales root directory") ;
    m_webCache = Contracts.nonNullValue(cache, "web cache");
  }

  /**
   * A cached object is returned as is; otherwise one is built and cached. For example, asking for
   * a locale with no directory on disk yields an object holding only the default locale's tag.
   */
  public JSONObject load(final Locale locale) throws IOException
  {
    final Cache<Locale, JSONObject> nativeCache = m_webCache.getNativeCache();
    final JSONObject cachedResources = nativeCache.getIfPresent(locale);
    if (null != cachedResources)
    {
      return cachedResources;
    }

    final JSONObject resources = new JSONObject();

    final JSONObject resourcesForLocale = getLocaleResources(locale);
    if (null != resourcesForLocale)
    {
      resources.put(locale.toLanguageTag(), resourcesForLocale);
    }

    // fallback to the default resources
    if(!ILocaleProvider.DEFAULT_LOCALE.equals(locale))
    {
      final JSONObject resourcesForDefaultLocale = getLocaleResources(ILocaleProvider.DEFAULT_LOCALE);
      if (null != resourcesForDefaultLocale)
      {
        resources.put(ILocaleProvider.DEFAULT_LOCALE.toLanguageTag(), resourcesForDefaultLocale);
      }
    }

    // An object with no entries is cached too, so later calls for this locale skip the disk.
    nativeCache.put(locale, resources);
    return resources;
  }

  private JSONObject getLocaleResources(final Locale locale) throws IOException
  {
    final File localeDirectory = new File(m_localesRootDirectory, locale.toLanguageTag());

    return localeDirectory.isDirectory() ? load(localeDirectory) : null;
  }

  private JSONObject load(final File localeDirectory) throws IOException
  {
    // Only readable, visible regular files ending in .json are kept; a null listing is treated
    // like an empty directory.
    File[] localeJsonFileList = localeDirectory.listFiles((candidate) -> candidate.isFile() && candidate.canRead() && !candidate.isHidden() && candidate.getName().endsWith(".json"));

    if(null == localeJsonFileList || localeJsonFileList.length == 0)
    {
      return null;
    }

    final JSONObject baseObject = new JSONObject();

    for (File localeJsonFile: localeJsonFileList)
    {
      final String name = localeJsonFile.getName();
      // The key is the name up to the first .json, so messages.json becomes messages.
      final String key = name.substring(0, name.indexOf(".json"));

      try (InputStream inputStream = new FileInputStream(localeJsonFile))
      {
        final String jsonStringData = IOUtils.toString(inputStream, "UTF-8");
        try
        {
          JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON( jsonStringData );
          baseObject.put(key, jsonObject);
        }
        catch (JSONException e)
        {
          // A file that fails to parse is logged and left out, while read failures still propagate
          // as IOException.
          LoggerConstants.DEFAULT_LOGGER.error("Unable to load localized JSON file {}", localeJsonFile.getPath(), e);
        }
      }
    }

    return baseObject;
  }



}
