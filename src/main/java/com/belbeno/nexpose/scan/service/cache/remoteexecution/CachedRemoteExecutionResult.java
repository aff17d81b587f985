package com.belbeno.nexpose.scan.service.cache.remoteexecution;

import com.belbeno.net.IRemoteExecutionResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

/**
 * (INTERNAL ONLY) An implementation of {@link IRemoteExecutionResult} which caches the original
 * source execution result.
 * <p>
 * The data from the source result's streams is read out and kept in memory. This class is used
 * by the caching service to cache the remote execution results in the event they are needed again.
 */
public class CachedRemoteExecutionResult implements IRemoteExecutionResult {
    //region Private Fields
    private static final String DEFAULT_CHARSET = "US-ASCII";

    /**
     * All fields are copied from the source result once, in the constructor. Nothing changes them
     * afterwards, so one instance can be handed to many callers.
     */
    private final boolean m_hasReturnCode;
    private final int m_returnCode;
    private final boolean m_hasStdOutput;
    private final boolean m_hasStdError;
    private final boolean m_isSuccessful;
    private final String m_stdout;
    private final String m_stderr;
    //endregion

    /**
     * Creates a new instance of a cached remote execution result.
     *
     * @param result The execution result to cache.
     */
    public CachedRemoteExecutionResult(IRemoteExecutionResult result) throws IOException {
        // US-ASCII decoding turns each byte of stdout and stderr into exactly one character.
        this(result, DEFAULT_CHARSET);
    }

    //region Public Methods
    /**
     * Returns the text of this cached result's stderr.
     *
     * @return The text of this result's stderr.
     */
    public String getStderrString() {
        return m_stderr;
    }

    /**
     * Returns the text of this cached result's stdout.
     *
     * @return The text of this result's stdout.
     */
    public String getStdoutString() {
        return m_stdout;
    }

    @Override
    public boolean hasReturnCode() {
        return m_hasReturnCode;
    }

    @Override
    public int getReturnCode() {
        return m_returnCode;
    }

    @Override
    public boolean isSuccessful() {
        return m_isSuccessful;
    }

    @Override
    public boolean hasStdOutput() {
        return m_hasStdOutput;
    }

    /**
     * Each call wraps the cached text in a new stream, so callers can read the output as many
     * times as needed. When the source had no stdout, this returns null.
     */
    @Override
    public InputStream getStdOutput() {
        // Return null instead of throwing an exception!
        return (m_hasStdOutput) ? new ByteArrayInputStream(m_stdout.getBytes()) : null;
    }

    @Override
    public boolean hasStdError() {
        return m_hasStdError;
    }

    /**
     * Like stdout, each call returns a new stream over the cached text, or null when the source
     * had no stderr.
     */
    @Override
    public InputStream getStdError() {
        // Return null instead of throwing an exception!
        return (m_hasStdError) ? new ByteArrayInputStream(m_stderr.getBytes()) : null;
    }

    /**
     * Nothing is held open because the data lives in memory. The instance may still be returned
     * again from the cache after a caller closes it.
     */
    public void close() {
        // No-op.
    }
    //endregion

    //region Private Methods
    /**
     * Creates a new instance of a cached remote execution result. The provided execution result
     * is cached to memory and can be recalled later. The result stdout and stderr are buffered in
     * memory according to the provided charset encoding.
     *
     * @param result The execution result to cache.
     * @param charset The string for the charset to use to buffer the stdout and stderr of the result
     *                [e.g. "US-ASCII"].
     * @throws IOException if there is an issue reading the stdout/stderr streams
     */
    private CachedRemoteExecutionResult(IRemoteExecutionResult result, String charset) throws IOException, UnsupportedEncodingException {
        // Pull some information from the original result.
        m_hasReturnCode = result.hasReturnCode();
        // The flags are read before the streams because m_hasStdOutput and m_hasStdError decide
        // which streams get read and closed below.
        m_returnCode = result.getReturnCode();
        m_isSuccessful = result.isSuccessful();
        m_hasStdOutput = result.hasStdOutput();
        m_hasStdError = result.hasStdError();
        try {
            // An absent stream leaves its string null, so getStdoutString and getStderrString can
            // return null.
            m_stdout = (m_hasStdOutput) ? readAsString(result.getStdOutput(), charset) : null;
            m_stderr = (m_hasStdError) ? readAsString(result.getStdError(), charset) : null;
        } finally {
            // Don't fail if closing the source streams fails.
            try {
                // The source streams are closed even if reading fails. Close errors are swallowed
                // so they never replace the read exception or the finished result.
                if (m_hasStdOutput)
                    result.getStdOutput().close();
            } catch(Exception e) {
                // Ignore.
            }
            try {
                if (m_hasStdError)
                    result.getStdError().close();
            } catch(Exception e) {
                // Ignore.
            }
        }
    }

    /**
     * Reads the data from the specified input stream and buffers it as a string using the specified
     * string encoding.
     *
     * @param stream The stream to be buffered.
     * @param charset The charset format to use to buffer the stream (e.g. "US-ASCII").
     * @throws IOException if there is an issue reading the data from the stream
     */
    private static String readAsString(InputStream stream, String charset) throws IOException, UnsupportedEncodingException {
        // The whole stream is buffered with no size limit. Size is only checked later, against the
        // decoded text.
        byte[] bytes = IOUtils.toByteArray(stream);
        // An unknown charset name makes this throw UnsupportedEncodingException.
        return new String(bytes, charset);
    }
    //endregion
}
