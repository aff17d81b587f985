// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the host program's uploaded file: its name and the bytes the browser sent.
 */
public class OrionUploadFileItem
{
    private final String m_name;
    private final byte[] m_content;

    public OrionUploadFileItem(String name, byte[] content)
    {
        m_name = name;
        m_content = content.clone();
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(m_content);
    }
}
