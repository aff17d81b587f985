package com.belbeno.spring.mvc.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.FileSystemResource;

/**
 * The content of a file that is stored gzip-compressed, as "name.gz" beside the name given, or
 * under the name itself. Reading it decompresses it.
 */
public class GZIPResource extends AbstractResource {

    private final FileSystemResource m_file;

    public GZIPResource(FileSystemResource file) {
        m_file = file;
    }

    /**
     * @return the compressed file: the name given when it exists, else the name with ".gz"
     */
    private File compressedFile() {
        File file = m_file.getFile();
        return file.exists() ? file : new File(file.getPath() + ".gz");
    }

    @Override
    public boolean exists() {
        return compressedFile().exists();
    }

    @Override
    public String getFilename() {
        return m_file.getFilename();
    }

    /**
     * @return -1: the decompressed length is not known without reading the content
     */
    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new GZIPInputStream(new FileInputStream(compressedFile()));
    }

    @Override
    public String getDescription() {
        return "gzip-compressed " + m_file.getDescription();
    }
}
