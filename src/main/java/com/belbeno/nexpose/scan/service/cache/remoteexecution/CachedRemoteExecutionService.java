package com.belbeno.nexpose.scan.service.cache.remoteexecution;

import com.belbeno.cache.Cache;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IExtendedRemoteExecutionService;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.ssh.IExecutionResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * (INTERNAL USE ONLY) A {@link IExtendedRemoteExecutionService} implementation which caches
 * remote execution results.
 * <p>
 * This class is used internally to maintain a cache of previously run remote
 * execution commands. When a command has been issued and the result is not found in the cache,
 * the result is obtained from the source service provided at runtime. This service is beneficial
 * when the same command, with same parameters, is issued repeatedly by the owner.
 */
public class CachedRemoteExecutionService implements IExtendedRemoteExecutionService
{
    //region Private Fields
    private final ILogSink m_logSink;
    /**
     * Results are keyed by the command text alone. Timeout, input data and output stream are not
     * part of the key.
     */
    private final Cache<String, IRemoteExecutionResult> m_cache;
    private final IExtendedRemoteExecutionService m_delegateService;
    /**
     * This is compared with the character length of stdout and of stderr separately, not with
     * their sum.
     */
    private final int m_maxCacheableSize;

    /**
     * Counters only change inside synchronized(m_cache) and are only reported when the service
     * closes.
     */
    private int m_hitCount = 0;
    private int m_missCount = 0;
    /**
     * Set on the first close so that later calls to close return at once.
     */
    private boolean m_isClosed = false;
    //endregion

    //region Constructors
    /**
     * Initializes a new instance of this remote execution service.
     *
     * @param sink A log sink to send informational messages to.
     * @param cache The backing cache used by this service to store command results.
     * @param service The source service used to execute the commands and obtain the initial result.
     * @param maxCacheableSize The maximum length of stdout or stderr text for a result to be cached.
     */
    public CachedRemoteExecutionService(ILogSink sink, Cache<String, IRemoteExecutionResult> cache, IExtendedRemoteExecutionService service, int maxCacheableSize) {
        m_logSink = Objects.requireNonNull(sink);
        m_cache = Objects.requireNonNull(cache);
        m_delegateService = Objects.requireNonNull(service);
        m_maxCacheableSize = maxCacheableSize;
    }
    //endregion

    //region Overrides
    @Override
    public String toString() {
        return String.format("CachedRemoteExecutionService: wrapped=%s cache=%s", m_delegateService, m_cache);
    }

    @Override
    public long getServiceType() {
        return m_delegateService.getServiceType();
    }

    @Override
    public void close() throws Throwable {
        if (m_isClosed)
            return;
        m_isClosed = true;

        // The delegate is closed first. If it throws, the statistics and the cache close below are
        // skipped.
        m_delegateService.close();
        try {
            // This counts characters. With the default US-ASCII decoding that equals the number of
            // buffered bytes.
            int byteSize = 0;
            Iterator cacheIterator = m_cache.getKeyIterator();
            while (cacheIterator.hasNext()) {
                IRemoteExecutionResult cachedResource = (IRemoteExecutionResult)m_cache.getCachedResource(cacheIterator.next());
                // Only results created by this service carry cached strings. Any other entry is
                // skipped.
                if (!(cachedResource instanceof CachedRemoteExecutionResult))
                    continue;

                CachedRemoteExecutionResult result = (CachedRemoteExecutionResult)cachedResource;
                if (result.hasStdOutput())
                    byteSize += result.getStdoutString().length();
                if (result.hasStdError())
                    byteSize += result.getStderrString().length();
            }

            int size = m_cache.size();
            m_logSink.log(String.format("Closing %s: : cacheEntryCount=%d byteSize=%d hitCount=%d missCount=%d", toString(), size, byteSize, m_hitCount, m_missCount));
        } catch(Exception e) {
            // A statistics failure is logged and not rethrown, so the cache is still closed.
            m_logSink.log(262144L, toString(), "Exception gathering cached execution statistics", e);
        }

        // The cache is closed last, after its contents have been measured.
        m_cache.close(m_logSink);
    }

    @Deprecated
    public InputStream execute(String command) throws IOException {
        // Only stdout is returned. The result is null when the command produced no stdout.
        return executeCommand(command).getStdOutput();
    }

    @Override
    public IRemoteExecutionResult executeCommand(String command) throws IOException {
        IRemoteExecutionResult result;
        // Lookup, execution and store all run under the cache lock. Concurrent calls with the same
        // command therefore run it only once, but every other command waits meanwhile, including
        // during remote execution.
        synchronized(m_cache) {
            IRemoteExecutionResult cachedResource = (IRemoteExecutionResult)m_cache.getCachedResource(command);
            if (cachedResource == null) {
                m_missCount++;
                IRemoteExecutionResult resource = m_delegateService.executeCommand(command);
                // Output is buffered even when it will not be cached. The caller always gets an
                // in-memory result, and the delegate's streams are closed here.
                cachedResource = new CachedRemoteExecutionResult(resource);
                // Cache the newly executed command.
                if (isCacheable((CachedRemoteExecutionResult)cachedResource))
                    m_cache.setCachedResource(command, cachedResource);
            } else {
                // Return the current cached result.
                m_hitCount++;
            }
            result = cachedResource;
        }
        return result;
    }

    @Override
    public IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException {
        IRemoteExecutionResult result;
        synchronized(m_cache) {
            // A hit returns the stored result no matter which timeout was used when it was stored.
            IRemoteExecutionResult cachedResource = (IRemoteExecutionResult)m_cache.getCachedResource(command);
            if (cachedResource == null) {
                m_missCount++;
                IRemoteExecutionResult resource = m_delegateService.executeCommand(command, timeout);
                cachedResource = new CachedRemoteExecutionResult(resource);
                // Cache the newly executed command.
                if (isCacheable((CachedRemoteExecutionResult)cachedResource))
                    m_cache.setCachedResource(command, cachedResource);
            } else {
                // Return the current cached result.
                m_hitCount++;
            }
            result = cachedResource;
        }
        return result;
    }

    @Override
    public boolean isOutputReturned() {
        return m_delegateService.isOutputReturned();
    }

    @Override
    public IRemoteExecutionResult executeCommand(String command, InputStream data, OutputStream output, int timeout) throws IOException {
        IRemoteExecutionResult result;
        synchronized(m_cache) {
            // On a hit the delegate is not called. Data is not sent and nothing is written to
            // output. A different data stream with the same command text still returns the stored
            // result.
            IRemoteExecutionResult cachedResource = (IRemoteExecutionResult)m_cache.getCachedResource(command);
            if (cachedResource == null) {
                m_missCount++;
                IRemoteExecutionResult resource = m_delegateService.executeCommand(command, data, output, timeout);
                cachedResource = new CachedRemoteExecutionResult(resource);
                // Cache the newly executed command.
                if (isCacheable((CachedRemoteExecutionResult)cachedResource))
                    m_cache.setCachedResource(command, cachedResource);
            } else {
                // Return the current cached result.
                m_hitCount++;
            }
            result = cachedResource;
        }
        return result;
    }

    /**
     * The delegate's result is returned unwrapped and the hit and miss counters are not touched.
     */
    @Override
    public IRemoteExecutionResult executeCommand(String command, int timeout, List<IExecutionResponseHandler> responseHandlers) throws IOException {
        // Commands with custom response handling are not cached.
        return m_delegateService.executeCommand(command, timeout, responseHandlers);
    }

    @Override
    public boolean isInputStreamSupported() {
        return m_delegateService.isInputStreamSupported();
    }

    @Override
    public ISessionEndpoint getEndpoint() {
        return m_delegateService.getEndpoint();
    }

    @Override
    public void handleIOException(IOException e) {
        m_delegateService.handleIOException(e);
    }
    //endregion

    //region Private Methods
    private boolean isCacheable(CachedRemoteExecutionResult result) {
        // A null string means the stream was absent and counts as fitting. The limit is inclusive:
        // with a maximum of 1000, 1000 characters are cached and 1001 are not.
        if (result.getStdoutString() != null && result.getStdoutString().length() > m_maxCacheableSize) {
            return false;
        }
        if (result.getStderrString() != null && result.getStderrString().length() > m_maxCacheableSize) {
            return false;
        }
        return true;
    }
    //endregion
}
