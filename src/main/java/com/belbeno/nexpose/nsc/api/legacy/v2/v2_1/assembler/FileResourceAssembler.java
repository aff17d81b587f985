/*
 * Copies a File's name, size, attributes and directory flag into FileResource objects, either one
 * at a time or for a whole collection; file content is not copied.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.model.asset.File;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.FileResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Conversion between Files and FileResource
 */
public final class FileResourceAssembler
{
    /**
     * Convert to simple Resource (excluding file content)
     * @param file {@link File}
     * @return {@link FileResource} to represent the file
     */
    public static FileResource toResource(File file)
    {
        return new FileResource().setName(file.getName())
                                 .setSize(file.getSize())
                                 .setAttributes(CommonAssembler.attributesAsResources(file.getAttributes()))
                                 .setDirectory(file.isDirectory());
    }

    public static List<FileResource> toResources(Collection<File> collection)
    {
        // A null collection yields an immutable empty list, while any other input gets a new
        // mutable list in iteration order.
        if(collection == null)
            return Collections.emptyList();

        List<FileResource> list = new ArrayList<FileResource>();
        for(File f : collection)
        {
            list.add(toResource(f));
        }
        return list;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private FileResourceAssembler()
    {

    }
}
