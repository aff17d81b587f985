package com.belbeno.nexpose.nsc;

import java.io.File;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A path on the file system of a scan engine, as NSEConnection sends it: names separated by '/',
 * and for the engine's resources the query of their NSEPathURI, which selects the resource and
 * is kept apart from the names.
 */
public class NSEPath implements Path
{
    private final NSEFileSystemProvider.NSEFileSystem m_fileSystem;
    private final boolean                              m_absolute;
    private final List<String>                         m_names;
    private final String                               m_query;

    NSEPath(NSEFileSystemProvider.NSEFileSystem fileSystem, String path)
    {
        int query = path.indexOf('?');
        String names = query < 0 ? path : path.substring(0, query);

        m_fileSystem = fileSystem;
        m_absolute = names.startsWith("/");
        m_names = new ArrayList<>();
        m_query = query < 0 ? null : path.substring(query + 1);

        for (String name : names.split("/"))
        {
            if (!name.isEmpty())
            {
                m_names.add(name);
            }
        }
    }

    private NSEPath(NSEFileSystemProvider.NSEFileSystem fileSystem, boolean absolute, List<String> names, String query)
    {
        m_fileSystem = fileSystem;
        m_absolute = absolute;
        m_names = names;
        m_query = query;
    }

    @Override
    public FileSystem getFileSystem()
    {
        return m_fileSystem;
    }

    @Override
    public boolean isAbsolute()
    {
        return m_absolute;
    }

    @Override
    public Path getRoot()
    {
        return m_absolute ? new NSEPath(m_fileSystem, true, new ArrayList<>(), null) : null;
    }

    @Override
    public Path getFileName()
    {
        return m_names.isEmpty() ? null : getName(m_names.size() - 1);
    }

    @Override
    public Path getParent()
    {
        return m_names.isEmpty() || (m_names.size() == 1 && !m_absolute) ? null
                : new NSEPath(m_fileSystem, m_absolute, new ArrayList<>(m_names.subList(0, m_names.size() - 1)), m_query);
    }

    @Override
    public int getNameCount()
    {
        return m_names.size();
    }

    @Override
    public Path getName(int index)
    {
        return new NSEPath(m_fileSystem, false, new ArrayList<>(Arrays.asList(m_names.get(index))), null);
    }

    @Override
    public Path subpath(int beginIndex, int endIndex)
    {
        return new NSEPath(m_fileSystem, false, new ArrayList<>(m_names.subList(beginIndex, endIndex)), null);
    }

    @Override
    public boolean startsWith(Path other)
    {
        NSEPath path = NSEFileSystemProvider.toNSEPath(other);

        return path.m_absolute == m_absolute && path.m_names.size() <= m_names.size() && m_names.subList(0, path.m_names.size()).equals(path.m_names);
    }

    @Override
    public boolean startsWith(String other)
    {
        return startsWith(new NSEPath(m_fileSystem, other));
    }

    @Override
    public boolean endsWith(Path other)
    {
        NSEPath path = NSEFileSystemProvider.toNSEPath(other);

        return path.m_names.size() <= m_names.size() && m_names.subList(m_names.size() - path.m_names.size(), m_names.size()).equals(path.m_names)
                && (!path.m_absolute || path.m_names.size() == m_names.size() && m_absolute);
    }

    @Override
    public boolean endsWith(String other)
    {
        return endsWith(new NSEPath(m_fileSystem, other));
    }

    @Override
    public Path normalize()
    {
        List<String> names = new ArrayList<>();

        for (String name : m_names)
        {
            if ("..".equals(name) && !names.isEmpty() && !"..".equals(names.get(names.size() - 1)))
            {
                names.remove(names.size() - 1);
            }
            else if (!".".equals(name))
            {
                names.add(name);
            }
        }

        return new NSEPath(m_fileSystem, m_absolute, names, m_query);
    }

    @Override
    public Path resolve(Path other)
    {
        NSEPath path = NSEFileSystemProvider.toNSEPath(other);

        if (path.m_absolute)
        {
            return path;
        }

        List<String> names = new ArrayList<>(m_names);

        names.addAll(path.m_names);

        return new NSEPath(m_fileSystem, m_absolute, names, path.m_query != null ? path.m_query : m_query);
    }

    @Override
    public Path resolve(String other)
    {
        return resolve(new NSEPath(m_fileSystem, other));
    }

    @Override
    public Path resolveSibling(Path other)
    {
        Path parent = getParent();

        return parent == null ? other : parent.resolve(other);
    }

    @Override
    public Path resolveSibling(String other)
    {
        return resolveSibling(new NSEPath(m_fileSystem, other));
    }

    @Override
    public Path relativize(Path other)
    {
        NSEPath path = NSEFileSystemProvider.toNSEPath(other);

        if (!path.startsWith(this))
        {
            throw new IllegalArgumentException(other + " is not under " + this + ".");
        }

        return new NSEPath(m_fileSystem, false, new ArrayList<>(path.m_names.subList(m_names.size(), path.m_names.size())), path.m_query);
    }

    @Override
    public URI toUri()
    {
        return m_fileSystem.getURI().resolve(toString());
    }

    @Override
    public Path toAbsolutePath()
    {
        return m_absolute ? this : new NSEPath(m_fileSystem, true, m_names, m_query);
    }

    @Override
    public Path toRealPath(LinkOption... options)
    {
        return toAbsolutePath().normalize();
    }

    @Override
    public File toFile()
    {
        throw new UnsupportedOperationException("A path of a scan engine is no local file.");
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers)
    {
        throw new UnsupportedOperationException("The file system of a scan engine cannot be watched.");
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... events)
    {
        throw new UnsupportedOperationException("The file system of a scan engine cannot be watched.");
    }

    @Override
    public Iterator<Path> iterator()
    {
        List<Path> names = new ArrayList<>();

        for (int i = 0; i < m_names.size(); i++)
        {
            names.add(getName(i));
        }

        return names.iterator();
    }

    @Override
    public int compareTo(Path other)
    {
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof NSEPath && ((NSEPath) other).m_fileSystem == m_fileSystem && other.toString().equals(toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * @return the path as the engine takes it: its names, then its query.
     */
    @Override
    public String toString()
    {
        return (m_absolute ? "/" : "") + String.join("/", m_names) + (m_query == null ? "" : "?" + m_query);
    }
}
