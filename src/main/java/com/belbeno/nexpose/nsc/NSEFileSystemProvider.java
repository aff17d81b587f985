package com.belbeno.nexpose.nsc;

import com.belbeno.nexpose.scan.IScanManager;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file systems of the scan engines, one for each engine's URI: directories are listed, paths
 * checked and created, and local files saved on the engine through the engine's connections
 * (NSEConnection). A scan engine's files are not read or written as streams.
 */
public class NSEFileSystemProvider extends FileSystemProvider
{
    private final NSEManager                      m_nseManager;
    private final Map<URI, NSEFileSystem>         m_fileSystems = new ConcurrentHashMap<>();

    public NSEFileSystemProvider(NSEManager nseManager)
    {
        m_nseManager = Objects.requireNonNull(nseManager);
    }

    /**
     * @throws ProviderMismatchException when the path is not on a scan engine.
     */
    public static NSEPath toNSEPath(Path path)
    {
        if (!(path instanceof NSEPath))
        {
            throw new ProviderMismatchException("Not a path of a scan engine: " + path);
        }

        return (NSEPath) path;
    }

    @Override
    public String getScheme()
    {
        return "nse";
    }

    @Override
    public FileSystem newFileSystem(URI uri, Map<String, ?> env)
    {
        return getFileSystem(uri);
    }

    /**
     * @return the file system of the engine of the URI.
     */
    @Override
    public NSEFileSystem getFileSystem(URI uri)
    {
        return m_fileSystems.computeIfAbsent(uri, engineURI -> new NSEFileSystem(this, engineURI));
    }

    /**
     * Forgets the file system of an engine that the console no longer connects to.
     */
    public void removeFileSystem(URI uri)
    {
        m_fileSystems.remove(uri);
    }

    @Override
    public Path getPath(URI uri)
    {
        return getFileSystem(URI.create(uri.getScheme() + "://" + uri.getAuthority())).getPath(uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    /**
     * @return whether the path exists on its engine.
     */
    public boolean checkPathExistence(Path path)
            throws IOException
    {
        NSEPath nsePath = toNSEPath(path);

        return nsePath.getFileSystem().provider() == this && new EngineCall<Boolean>(nsePath)
        {
            @Override
            Boolean call(NSEConnection conn, NSEPath target)
                    throws IOException, NSEVersionMismatchException
            {
                return conn.checkPathExistence(target);
            }
        }.run();
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
            throws IOException
    {
        NSEPath nseDir = toNSEPath(dir);
        NSEFileSystem fileSystem = (NSEFileSystem) nseDir.getFileSystem();
        Map<String, Map<String, Object>> listing = new EngineCall<Map<String, Map<String, Object>>>(nseDir)
        {
            @Override
            Map<String, Map<String, Object>> call(NSEConnection conn, NSEPath target)
                    throws IOException, NSEVersionMismatchException
            {
                return conn.list(target);
            }
        }.run();
        Set<Path> entries = new HashSet<>();

        for (Map.Entry<String, Map<String, Object>> entry : listing.entrySet())
        {
            Path path = entry.getKey().startsWith("/") ? fileSystem.getPath(entry.getKey()) : nseDir.resolve(entry.getKey());

            fileSystem.m_attributes.put(path.toString(), new NSEFileAttributes(entry.getValue()));

            if (filter == null || filter.accept(path))
            {
                entries.add(path);
            }
        }

        return new NSEDirectoryStream(entries);
    }

    /**
     * Creates the directory on its engine.
     */
    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs)
            throws IOException
    {
        new EngineCall<Void>(toNSEPath(dir))
        {
            @Override
            Void call(NSEConnection conn, NSEPath target)
                    throws IOException, NSEVersionMismatchException
            {
                conn.create(target);

                return null;
            }
        }.run();
    }

    /**
     * Saves a local file as a file of an engine.
     */
    @Override
    public void copy(Path source, Path target, CopyOption... options)
            throws IOException
    {
        new EngineCall<Void>(toNSEPath(target))
        {
            @Override
            Void call(NSEConnection conn, NSEPath nseTarget)
                    throws IOException, NSEVersionMismatchException
            {
                conn.save(nseTarget, source);

                return null;
            }
        }.run();
    }

    /**
     * The attributes of a path that a listing gave, else of an existing path, which the engine
     * reaches as a directory.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
            throws IOException
    {
        if (!type.isAssignableFrom(NSEFileAttributes.class))
        {
            throw new UnsupportedOperationException("Only basic attributes of a scan engine's paths can be read.");
        }

        NSEFileAttributes attributes = ((NSEFileSystem) toNSEPath(path).getFileSystem()).m_attributes.get(path.toString());

        if (attributes == null)
        {
            if (!checkPathExistence(path))
            {
                throw new NoSuchFileException(path.toString());
            }

            attributes = new NSEFileAttributes();
            attributes.setDirectory(true);
        }

        return (A) attributes;
    }

    @Override
    public void checkAccess(Path path, AccessMode... modes)
            throws IOException
    {
        if (!checkPathExistence(path))
        {
            throw new NoSuchFileException(path.toString());
        }
    }

    @Override
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs)
    {
        throw new UnsupportedOperationException("The files of a scan engine are not read or written as streams.");
    }

    @Override
    public void delete(Path path)
    {
        throw new UnsupportedOperationException("The files of a scan engine are not deleted by the console.");
    }

    @Override
    public void move(Path source, Path target, CopyOption... options)
    {
        throw new UnsupportedOperationException("The files of a scan engine are not moved by the console.");
    }

    @Override
    public boolean isSameFile(Path path, Path path2)
    {
        return path.equals(path2);
    }

    @Override
    public boolean isHidden(Path path)
    {
        return false;
    }

    @Override
    public FileStore getFileStore(Path path)
    {
        throw new UnsupportedOperationException("The stores of a scan engine are not known to the console.");
    }

    @Override
    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options)
    {
        return null;
    }

    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options)
    {
        throw new UnsupportedOperationException("Only basic attributes of a scan engine's paths can be read.");
    }

    @Override
    public void setAttribute(Path path, String attribute, Object value, LinkOption... options)
    {
        throw new UnsupportedOperationException("The attributes of a scan engine's paths are not set by the console.");
    }

    /**
     * One operation on a path of an engine, on a connection borrowed from the engine's pool.
     */
    private abstract class EngineCall<R>
    {
        private final NSEPath m_path;

        EngineCall(NSEPath path)
        {
            m_path = path;
        }

        abstract R call(NSEConnection conn, NSEPath target)
                throws IOException, NSEVersionMismatchException;

        R run()
                throws IOException
        {
            URI engineURI = ((NSEFileSystem) m_path.getFileSystem()).getURI();
            NSEScanManager engine = null;

            for (IScanManager scanManager : m_nseManager.getScanManagers().values())
            {
                if (scanManager instanceof NSEScanManager && engineURI.equals(((NSEScanManager) scanManager).getURI()))
                {
                    engine = (NSEScanManager) scanManager;
                }
            }

            if (engine == null)
            {
                throw new IOException("No scan engine at " + engineURI + ".");
            }

            NSEConnection conn = engine.getTransientConnectionPool().borrowConnection();

            try
            {
                return call(conn, m_path);
            }
            catch (NSEVersionMismatchException e)
            {
                throw new IOException(e.getMessage(), e);
            }
            finally
            {
                engine.getTransientConnectionPool().returnConnection(conn);
            }
        }
    }

    /**
     * The file system of one scan engine, which keeps the attributes that its listings gave.
     */
    public static class NSEFileSystem extends FileSystem
    {
        private final NSEFileSystemProvider             m_provider;
        private final URI                               m_uri;
        private final Map<String, NSEFileAttributes>    m_attributes = new ConcurrentHashMap<>();

        NSEFileSystem(NSEFileSystemProvider provider, URI uri)
        {
            m_provider = provider;
            m_uri = uri;
        }

        /**
         * @return the URI of the engine.
         */
        public URI getURI()
        {
            return m_uri;
        }

        @Override
        public NSEFileSystemProvider provider()
        {
            return m_provider;
        }

        @Override
        public void close()
        {
            m_provider.removeFileSystem(m_uri);
        }

        @Override
        public boolean isOpen()
        {
            return m_provider.m_fileSystems.get(m_uri) == this;
        }

        @Override
        public boolean isReadOnly()
        {
            return false;
        }

        @Override
        public String getSeparator()
        {
            return "/";
        }

        @Override
        public Iterable<Path> getRootDirectories()
        {
            return Collections.<Path> singleton(new NSEPath(this, "/"));
        }

        @Override
        public Iterable<FileStore> getFileStores()
        {
            return Collections.emptyList();
        }

        @Override
        public Set<String> supportedFileAttributeViews()
        {
            return Collections.singleton("basic");
        }

        @Override
        public NSEPath getPath(String first, String... more)
        {
            StringBuilder path = new StringBuilder(first);

            for (String name : more)
            {
                path.append('/').append(name);
            }

            return new NSEPath(this, path.toString());
        }

        @Override
        public PathMatcher getPathMatcher(String syntaxAndPattern)
        {
            PathMatcher matcher = java.nio.file.FileSystems.getDefault().getPathMatcher(syntaxAndPattern);

            return path -> matcher.matches(java.nio.file.Paths.get(path.toString()));
        }

        @Override
        public UserPrincipalLookupService getUserPrincipalLookupService()
        {
            throw new UnsupportedOperationException("The users of a scan engine are not known to the console.");
        }

        @Override
        public WatchService newWatchService()
        {
            throw new UnsupportedOperationException("The file system of a scan engine cannot be watched.");
        }
    }
}
