// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.spring;

import com.mcafee.orion.core.util.resource.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Stand-in for the host program's resource that its Spring context loads for an extension: the
 * keyed texts of one class-path file, an XML properties file (.xml) or a plain properties file.
 */
public class SpringResource implements Resource
{
    private final String m_path;
    private final Properties m_texts = new Properties();

    public SpringResource(String path) throws IOException
    {
        m_path = path;
        try (InputStream in = SpringResource.class.getClassLoader().getResourceAsStream(path))
        {
            if (in == null)
                throw new IOException("Resource not found on the class path: " + path);
            if (path.endsWith(".xml"))
                m_texts.loadFromXML(in);
            else
                m_texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    @Override
    public String getString(String key, Locale locale)
    {
        String text = m_texts.getProperty(key);
        if (text == null)
            throw new MissingResourceException("No " + key + " in " + m_path, m_path, key);
        return text;
    }

    @Override
    public String formatString(String key, Locale locale, Object... args)
    {
        return new MessageFormat(getString(key, locale), locale == null ? Locale.getDefault() : locale).format(args);
    }
}
