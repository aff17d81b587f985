package com.belbeno.search.file;

import com.belbeno.io.IFile;
import com.belbeno.search.ISearchResult;

/**
 * A file that a search found.
 */
public interface IFileSearchResult extends ISearchResult
{
   IFile getFile();
}
