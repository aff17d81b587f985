/*
 * Creates files under a canonical base directory and enforces an optional byte quota, where -1
 * (the initial state) means unlimited. createNewEntry first reserves the size against the quota.
 * It then maps the name to a relative path with makeSafeName and checks the canonical result
 * against the base through IOTools.under. Last, it creates any parent directories and an empty
 * file.
 */
package com.belbeno.nexpose.search;

import com.belbeno.io.IOTools;
import com.belbeno.log.ILogSink;

import java.io.File;
import java.io.IOException;

public class SearchFileStore
{
    protected File      m_baseDir;
    protected long      m_quotaBytes;
    protected long      m_bytesAllocated;
    protected ILogSink  m_logSink;
//
// Constructors.
//
    public SearchFileStore(File baseDir, ILogSink logSink) throws IOException
    {
        if (baseDir == null)
            throw new IllegalArgumentException("baseDir cannot be null");

        m_logSink = logSink;
        // Canonicalized once so it can be compared with the canonical entry paths built in
        // createNewEntry.
        m_baseDir = baseDir.getCanonicalFile();
        m_quotaBytes = -1;
        m_bytesAllocated = 0;
    }
//
// Public methods.
//
    public File createNewEntry(String name, long bytes) throws IOException
    {
        // Example with quota 100 and 60 already allocated: 40 bytes brings the total to 100 and
        // succeeds, while 50 would make 110 and throws; a size of -1 is refused whenever a quota
        // is set.
        if (m_quotaBytes != -1)
        {
            if (bytes == -1)
                throw new IOException("Cannot store file " + name + 
                                      " because it has undetermined size and there is a quota of " + 
                                      m_quotaBytes);
            else
            {
                // The read-add-write of m_bytesAllocated is locked so concurrent entries cannot
                // both fit into the same remaining space.
                synchronized (this) 
                {
                    long new_allocated = m_bytesAllocated + bytes;
                    
                    if (new_allocated <= m_quotaBytes)
                        m_bytesAllocated = new_allocated;
                    else
                        throw new IOException("Cannot store file " + name + " (" + bytes + 
                                              " bytes) because it would exceed the storage quota for this search");
                }
            }
        }
        
        File base = m_baseDir;
        String safeName = makeSafeName(name);
        File file = new File(base, safeName).getCanonicalFile();

        log("Converted " + name + " to " + file);

        // The entry is rejected when IOTools.under returns anything other than -1 for the
        // canonical file and the base.
        if (IOTools.under(file, base) != -1)
            throw new IOException("Illegal entry filename: " + name);

        file.getParentFile().mkdirs();
        file.createNewFile();

        return file;
    }
//
// Accessors.
//
    public void setQuota(long quotaBytes)
    {
        if (quotaBytes < -1)
            throw new IllegalArgumentException("illegal quota bytes: " + quotaBytes);
    
        m_quotaBytes = quotaBytes;
    }
//
// Protected methods!
// 
    protected String makeSafeName(String name)
    {
        StringBuffer res = new StringBuffer(name.length());

        for (int i = 0 ; i < name.length() ; ++ i)
        {
            char c = name.charAt(i);

            // Letters, digits, '-' and '.' pass through, and slashes become the platform
            // separator. Everything else, '_' included, becomes its hex code between underscores,
            // so "a b/c" maps to "a_20_b/c" on a '/' system. Dots survive, which is why
            // createNewEntry still checks the canonical path.
            if ((c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') || 
                c == '-' || c == '.')
                res.append(c);
            else if (c == '\\' || c == '/' || c == File.separatorChar)
                res.append(File.separatorChar);
            else
            {
                res.append('_');
                res.append(Integer.toHexString(c));
                res.append('_');
            }
        }

        return res.toString();
    }

    protected void log(String msg)
    {
        ILogSink sink = m_logSink;

        if (sink != null)
            sink.log(msg);
    }
}
