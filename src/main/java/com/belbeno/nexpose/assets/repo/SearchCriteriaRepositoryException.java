/*
 * Checked exception that carries either a message or a wrapped cause, with no other state.
 */
package com.belbeno.nexpose.assets.repo;

public class SearchCriteriaRepositoryException extends Exception {

    public SearchCriteriaRepositoryException(final String message) {
        super(message);
    }

    public SearchCriteriaRepositoryException(final Throwable cause) {
        super(cause);
    }
}
