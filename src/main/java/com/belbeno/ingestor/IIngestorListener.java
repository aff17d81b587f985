package com.belbeno.ingestor;

/**
 * Receives what is ingested, with where it came from, until it is closed.
 *
 * @param <T> the type of what is ingested.
 */
public interface IIngestorListener<T> extends AutoCloseable
{
   void ingested(T data, DataOrigin origin) throws IngestorException;
}
