package com.belbeno.nexpose.assetgroups;

import com.belbeno.nexpose.repositories.AssetCollectionRepositoryException;

/**
 * Thrown when an error occurs while persisting data asset groups
 */
public class AssetGroupRepositoryException
    extends AssetCollectionRepositoryException {

    /**
     * Creates a new repository exception
     *
     * @param message The message to include in the exception
     */
    public AssetGroupRepositoryException (String message) {
        // Both constructors only delegate to the parent, so code that catches
        // AssetCollectionRepositoryException also catches this type.
        super (message);
    }

    /**
     * Creates a new repository exception
     *
     * @param cause The cause of the exception
     */
    public AssetGroupRepositoryException (Throwable cause) {
        super (cause);
    }
}
