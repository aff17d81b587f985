package com.belbeno.os;

import java.io.File;

/**
 * Where the output and the errors of a process go (inherited from this process when not set).
 */
public class StdIOInfo
{
    private File m_outputFile;
    private File m_errorFile;

    public void setOutputToFile(File file)
    {
        m_outputFile = file;
    }

    public void setErrorToFile(File file)
    {
        m_errorFile = file;
    }

    public File getOutputFile()
    {
        return m_outputFile;
    }

    public File getErrorFile()
    {
        return m_errorFile;
    }
}
