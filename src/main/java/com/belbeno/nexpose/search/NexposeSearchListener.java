/*
 * Records file search results as SavedNodeFile facts in a Jess Rete engine. onSearchResult ignores
 * results that are not IFileSearchResult. For a file result it logs the hit, then builds a fact
 * from the endpoint's network node, the IFile, the search name and default save fields, and
 * asserts it. A JessException is rewrapped as SearchException, and a missing endpoint is also
 * reported as SearchException.
 */
package com.belbeno.nexpose.search;

import com.belbeno.io.IFile;
import com.belbeno.log.ILogSink;
import com.belbeno.search.ISearch;
import com.belbeno.search.ISearchListener;
import com.belbeno.search.ISearchResult;
import com.belbeno.search.ISearchService;
import com.belbeno.search.SearchException;
import com.belbeno.search.file.IFileSearchResult;

import jess.Fact;
import jess.JessException;
import jess.Rete;
import jess.Value;

public class NexposeSearchListener implements ISearchListener
{
    protected Rete          m_engine;
    protected SearchFileStore m_sfs;
    protected ILogSink      m_logSink;

//
// Constructors.
//
    public NexposeSearchListener(SearchFileStore sfs, Rete engine)
    {
        // Passes a null sink, so log() stays silent until setLogSink is called.
        this(sfs, engine, null);
    }

    public NexposeSearchListener(SearchFileStore sfs, Rete engine, ILogSink logSink)
    {
        if (sfs == null)
            throw new IllegalArgumentException("sfs cannot be null");
        if (engine == null)
            throw new IllegalArgumentException("engine cannot be null");

        m_sfs = sfs;
        m_engine = engine;
        setLogSink(logSink);
    }
//
// Accessors.
//
    public void setLogSink(ILogSink sink)
    {
        m_logSink = sink;
    }

    public ILogSink getLogSink()
    {
        return m_logSink;
    }

    protected void log(String msg)
    {
        // Reads the field once into a local, so a concurrent setLogSink(null) between the check
        // and the call cannot cause a NullPointerException.
        ILogSink sink = m_logSink;

        if (sink != null)
            sink.log(msg);
    }
//
// ISearchListener interface.
//
    public void onSearchResult(ISearchService source, ISearch search, ISearchResult result) throws SearchException
    {
        if (result instanceof IFileSearchResult)
        {
            IFile file = ((IFileSearchResult)result).getFile();
            String filename = file.getFullName();

            log("Search result from " + source.toString() +
                " for search \"" + search.getName() + "\": " + filename);

            // Assert a SavedNodeFile fact for the found file
            try
            {
                Fact f = new Fact("SavedNodeFile", m_engine);

                // Checked after the Fact is built but before any slot is set; SearchException is
                // not a JessException, so it leaves the method directly rather than through the
                // catch below.
                if (source.getEndpoint() == null)
                    throw new SearchException("Endpoint cannot be null to record search results " + file + " (" + filename + ") from search " + search.getName());

                f.setSlotValue("networkNode", new Value(source.getEndpoint().getNetworkNode()));
                f.setSlotValue("file", new Value(file));
                f.setSlotValue("searchName", new Value(search.getName(), 2));
                f.setSlotValue("saveKey", new Value(""));
                f.setSlotValue("saveFormat", new Value(0, 4)); // unsaved
                m_engine.assertFact(f);
            }
            catch (JessException ex)
            {
                throw new SearchException("Error while recording results " + file + " (" + filename + ") from search " + search.getName() + ".", ex);
            }
        }
    }
}
