/*
 * Maps a File to the lowercase strings file and directory used in JSON, and parses those strings
 * back.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.belbeno.model.asset.File;

import java.util.Locale;

public enum FileTypeResource {
    FILE,
    DIRECTORY;

    @JsonValue
    public String getName() {
        // Locale.US keeps the lowercase name independent of the default locale.
        return name().toLowerCase( Locale.US );
    }

    public static FileTypeResource fromFile( File file ) {
        if( file.isDirectory() ) {
            return DIRECTORY;
        }

        return FILE;
    }

    @JsonCreator
    public static FileTypeResource fromString( String type ) {
        // Matching ignores case, so DIRECTORY gives DIRECTORY; null or an unknown string gives
        // null.
        if( type != null ) {
            for( FileTypeResource fileType : values() ) {
                if( fileType.getName().equalsIgnoreCase( type ) ) {
                    return fileType;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
