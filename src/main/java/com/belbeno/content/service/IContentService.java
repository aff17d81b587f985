package com.belbeno.content.service;

/**
 * A service of content (vulnerabilities, checks and the like).
 *
 * @param <T> the type of the manager of the checks it serves.
 */
public interface IContentService<T>
{
}
