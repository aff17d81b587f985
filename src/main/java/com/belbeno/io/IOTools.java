package com.belbeno.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * File and stream helpers.
 */
public final class IOTools
{
    private static final int BUFFER_SIZE = 8192;

    /** What {@link #under(File, File)} returns for two files of which neither holds the other. */
    public static final int UNRELATED = -2;

//
// Streams.
//
    /**
     * Copies the stream to its end into the output and returns the count of bytes; neither stream is
     * closed.
     */
    public static long pipeStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Writes the stream to its end into the file (replacing it) and returns the count of bytes; the
     * stream is not closed.
     */
    public static long pipeStream(InputStream in, File file) throws IOException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            return pipeStream(in, out);
        }
    }

    /**
     * Copies the stream to its end into the output.
     */
    public static void flow(InputStream in, OutputStream out) throws IOException
    {
        pipeStream(in, out);
    }

    /**
     * Copies the reader to its end into the writer and returns the count of characters.
     */
    public static long pipeReader(Reader reader, Writer writer) throws IOException
    {
        char[] buffer = new char[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = reader.read(buffer)) != -1)
        {
            writer.write(buffer, 0, read);
            count += read;
        }
        return count;
    }

    /**
     * Writes the content of the file into the output and returns the count of bytes.
     */
    public static long pipeFile(File file, OutputStream out) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            return pipeStream(in, out);
        }
    }

    /**
     * Copies exactly the given count of bytes; fails when the input ends first.
     */
    public static long copyStream(InputStream in, OutputStream out, long bytes) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long left = bytes;
        while (left > 0)
        {
            int read = in.read(buffer, 0, (int)Math.min(buffer.length, left));
            if (read == -1)
                throw new EOFException("The stream ended " + left + " bytes before its expected end.");

            out.write(buffer, 0, read);
            left -= read;
        }
        return bytes;
    }

    /**
     * Fills the array from the stream; fails when the stream ends first.
     */
    public static void readFully(InputStream in, byte[] bytes) throws IOException
    {
        int offset = 0;
        while (offset < bytes.length)
        {
            int read = in.read(bytes, offset, bytes.length - offset);
            if (read == -1)
                throw new EOFException("The stream ended after " + offset + " of " + bytes.length + " bytes.");

            offset += read;
        }
    }

    /**
     * Returns the whole content of the file.
     */
    public static byte[] readIntoMemory(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Closes the resource, ignoring a failure; null is ignored.
     */
    public static void quietClose(Closeable closeable)
    {
        if (closeable == null)
            return;

        try
        {
            closeable.close();
        }
        catch (IOException exception)
        {
            // Closing is best effort here.
        }
    }

    /**
     * Closes the resource and logs a failure with the given message; null is ignored.
     */
    public static void safeClose(Closeable closeable, String message)
    {
        if (closeable == null)
            return;

        try
        {
            closeable.close();
        }
        catch (IOException exception)
        {
            DEFAULT_LOGGER.warn(message, exception);
        }
    }

    /**
     * Closes the zip file, ignoring a failure; null is ignored.
     */
    public static void closeZipFile(ZipFile zipFile)
    {
        quietClose(zipFile);
    }

//
// Digests.
//
    /**
     * Returns the digest of the reader's characters, in UTF-8, by the given algorithm.
     */
    public static byte[] digestReader(Reader reader, String algorithm) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // The encoder keeps a surrogate pair whole across reads.
        try (Writer writer = new OutputStreamWriter(new DigestOutputStream(OutputStream.nullOutputStream(), digest), StandardCharsets.UTF_8))
        {
            pipeReader(reader, writer);
        }
        return digest.digest();
    }

    /**
     * Returns the digest of the file's content by the given algorithm, in lower-case hexadecimal.
     */
    public static String digestFile(File file, String algorithm) throws IOException
    {
        MessageDigest digest = getDigest(algorithm);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
            hex.append(String.format("%02x", b & 0xFF));

        return hex.toString();
    }

    private static MessageDigest getDigest(String algorithm) throws IOException
    {
        try
        {
            return MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException exception)
        {
            throw new IOException("Unknown digest algorithm " + algorithm + ".", exception);
        }
    }

//
// Files.
//
    /**
     * Copies the file and returns the count of bytes copied; an existing destination is replaced
     * only when overwrite is set, else nothing is copied and 0 is returned.
     */
    public static long copyFile(File source, File destination, boolean overwrite) throws IOException
    {
        if (destination.exists() && !overwrite)
            return 0;

        if (destination.getParentFile() != null)
            destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destination.length();
    }

    /**
     * Moves the file; an existing destination is replaced only when overwrite is set.
     */
    public static void moveFile(File source, File destination, boolean overwrite) throws IOException
    {
        if (destination.exists() && !overwrite)
            throw new IOException("Cannot move " + source + " onto the existing file " + destination + ".");

        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the file gzipped into the destination (replacing it) and, when asked, deletes the
     * source.
     */
    public static void gzipFile(File source, File destination, boolean deleteSource) throws IOException
    {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(destination)))
        {
            pipeStream(in, out);
        }
        if (deleteSource && !source.delete())
            throw new IOException("Could not delete " + source + " after compressing it.");
    }

    /**
     * Gzips the file into the same name with ".gz" added and, when asked, deletes the source.
     */
    public static File gzipFile(File source, boolean deleteSource) throws IOException
    {
        File destination = new File(source.getPath() + ".gz");
        gzipFile(source, destination, deleteSource);
        return destination;
    }

    /**
     * Deletes the file; a file that is not there is ignored.
     *
     * @throws UncheckedIOException if the file cannot be deleted.
     */
    public static void deleteFile(File file)
    {
        try
        {
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Deletes the directory with all it holds and tells whether it is gone.
     */
    public static boolean rmdir(File directory)
    {
        try
        {
            deleteDirectory(directory.toPath());
        }
        catch (IOException exception)
        {
            DEFAULT_LOGGER.warn("Could not delete the directory {}.", directory, exception);
        }
        return !directory.exists();
    }

    /**
     * Deletes the directory with all it holds; a directory that is not there is ignored.
     */
    public static void deleteDirectory(Path directory) throws IOException
    {
        if (!Files.exists(directory))
            return;

        try (Stream<Path> paths = Files.walk(directory))
        {
            for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(path);
        }
    }

    /**
     * @throws UncheckedIOException if the directory cannot be deleted.
     */
    public static void deleteDirectory(File directory)
    {
        try
        {
            deleteDirectory(directory.toPath());
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    public static void deleteDirectory(String directory) throws IOException
    {
        deleteDirectory(new File(directory).toPath());
    }

    /**
     * Deletes the directory with all it holds.
     */
    public static void removeDirectory(Path directory) throws IOException
    {
        deleteDirectory(directory);
    }

    /**
     * Makes a new, empty directory in the system's temporary directory.
     */
    public static File createTempDir() throws IOException
    {
        return Files.createTempDirectory("nsc").toFile();
    }

    /**
     * Returns the size in bytes of the file, or of all the files in the directory; 0 where there is none.
     *
     * @throws UncheckedIOException if a size cannot be read.
     */
    public static long getSize(Path path)
    {
        try
        {
            if (!Files.exists(path))
                return 0;
            if (!Files.isDirectory(path))
                return Files.size(path);

            try (Stream<Path> paths = Files.walk(path))
            {
                long size = 0;
                for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList()))
                    size += Files.size(file);

                return size;
            }
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    public static long getSize(File file)
    {
        return getSize(file.toPath());
    }

    /**
     * Returns the files directly in the directory.
     */
    public static List<Path> listFiles(Path directory) throws IOException
    {
        try (Stream<Path> paths = Files.list(directory))
        {
            return paths.collect(Collectors.toList());
        }
    }

    /**
     * Returns the files in the directory and its subdirectories that the predicate accepts.
     *
     * @throws UncheckedIOException if the directory cannot be walked.
     */
    public static Collection<Path> findFiles(Path directory, Predicate<Path> predicate)
    {
        if (!Files.isDirectory(directory))
            return new ArrayList<>();

        try (Stream<Path> paths = Files.walk(directory))
        {
            return paths.filter(Files::isRegularFile).filter(predicate).collect(Collectors.toList());
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Returns the files in the directory and its subdirectories whose name matches the glob, such as
     * "*.tmp".
     */
    public static Collection<Path> findFiles(Path directory, String glob) throws IOException
    {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        return findFiles(directory, path -> matcher.matches(path.getFileName()));
    }

    /**
     * Fails unless the file exists and can be read.
     *
     * @param description What the file is, for the message.
     */
    public static void checkReadableFile(File file, String description) throws IOException
    {
        if (file == null || !file.isFile() || !file.canRead())
            throw new IOException(description + " (" + file + ") is not a readable file.");
    }

    /**
     * Fails unless the directory exists and can be read.
     *
     * @throws IllegalArgumentException if it does not.
     */
    public static void checkReadableDirectory(File directory, String description)
    {
        if (directory == null || !directory.isDirectory() || !directory.canRead())
            throw new IllegalArgumentException(description + " (" + directory + ") is not a readable directory.");
    }

    /**
     * Fails unless the directory exists and can be written.
     */
    public static void checkWritableDirectory(File directory, String description) throws IOException
    {
        if (directory == null || !directory.isDirectory() || !directory.canWrite())
            throw new IOException(description + " (" + directory + ") is not a writable directory.");
    }

    /**
     * Tells how the two files stand in the tree, by their canonical paths: 1 when the second is
     * inside the first, 0 when they are the same, -1 when the first is inside the second, and
     * {@link #UNRELATED} when neither holds the other.
     */
    public static int under(File first, File second) throws IOException
    {
        Path a = first.getCanonicalFile().toPath();
        Path b = second.getCanonicalFile().toPath();
        if (a.equals(b))
            return 0;
        if (b.startsWith(a))
            return 1;
        if (a.startsWith(b))
            return -1;

        return UNRELATED;
    }

    /**
     * Tells whether the path is not strictly inside the directory, by their normalized absolute
     * forms.
     */
    public static boolean notUnder(Path path, Path directory)
    {
        Path child = path.toAbsolutePath().normalize();
        Path parent = directory.toAbsolutePath().normalize();
        return child.equals(parent) || !child.startsWith(parent);
    }

//
// Zip files.
//
    /**
     * Extracts the zip file into the directory and returns the count of bytes written. An entry
     * whose path would leave the directory is refused.
     */
    public static long unzip(File zipFile, File directory) throws IOException
    {
        return safeUnzip(zipFile, directory, null);
    }

    /**
     * Extracts the entries at the top of the zip file and those that lie in one of the given top
     * directories (all when null) into the directory, and returns the count of bytes written. An
     * entry whose path would leave the directory is refused. Where the file system has POSIX
     * permissions, each entry gets the Unix mode that the zip stores for it (directories once their
     * files are written).
     */
    public static long safeUnzip(File zipFile, File directory, List<String> topDirectories) throws IOException
    {
        Path root = directory.getCanonicalFile().toPath();
        boolean posix = root.getFileSystem().supportedFileAttributeViews().contains("posix");
        Map<Path, Integer> directoryModes = new LinkedHashMap<>();
        long count = 0;
        try (org.apache.commons.compress.archivers.zip.ZipFile zip = new org.apache.commons.compress.archivers.zip.ZipFile(zipFile))
        {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries()))
            {
                String name = entry.getName().replace('\\', '/');
                if (topDirectories != null)
                {
                    int slash = name.indexOf('/');
                    if (slash >= 0 && !topDirectories.contains(name.substring(0, slash)))
                        continue;
                }

                Path target = root.resolve(name).normalize();
                if (!target.startsWith(root))
                    throw new IOException("Illegal zip entry: " + entry.getName());

                if (entry.isDirectory())
                {
                    Files.createDirectories(target);
                    directoryModes.put(target, entry.getUnixMode());
                }
                else
                {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target))
                    {
                        count += pipeStream(in, out);
                    }
                    if (posix)
                        setUnixMode(target, entry.getUnixMode());
                }
            }
        }
        if (posix)
        {
            for (Map.Entry<Path, Integer> mode : directoryModes.entrySet())
                setUnixMode(mode.getKey(), mode.getValue());
        }
        return count;
    }

    /**
     * Gives the file the permission bits of the Unix mode (none stored when 0: the file keeps its own).
     */
    private static void setUnixMode(Path file, int mode) throws IOException
    {
        if (mode == 0)
            return;

        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        for (int i = 0; i < bits.length; i++)
        {
            if ((mode & (0400 >> i)) != 0)
                permissions.add(bits[i]);
        }
        Files.setPosixFilePermissions(file, permissions);
    }

    /**
     * Adds the files of the directory and its subdirectories that the filter accepts (all when
     * null) to the zip, named by their paths relative to the base path.
     */
    public static void zipDir(ZipOutputStream zip, String basePath, File directory, FileFilter filter) throws IOException
    {
        File[] files = directory.listFiles(filter);
        if (files == null)
            return;

        for (File file : files)
        {
            if (file.isDirectory())
            {
                zipDir(zip, basePath, file, filter);
            }
            else
            {
                String name = file.getPath();
                if (basePath != null && name.startsWith(basePath))
                    name = name.substring(basePath.length());
                name = name.replace(File.separatorChar, '/');
                while (name.startsWith("/"))
                    name = name.substring(1);

                zip.putNextEntry(new ZipEntry(name));
                pipeFile(file, zip);
                zip.closeEntry();
            }
        }
    }

    private IOTools()
    {
    }
}
