/*
 * Keeps a root directory so callers can ask JVMValidator.isJREUpToDate without passing it.
 * JVMValidator caches the first answer.
 */
package com.belbeno.nexpose.util;

import java.io.File;

public class JVMVersionValidator
{
    public File m_rootDir;

    public JVMVersionValidator(File rootDir)
    {
        m_rootDir = rootDir;
    }

    public boolean isJREUpToDate()
    {
        return JVMValidator.isJREUpToDate(m_rootDir);
    }
}
