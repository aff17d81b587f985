package com.belbeno.ingestor;

/**
 * Receives what is ingested, with where it came from.
 *
 * @param <T> the type of what is ingested.
 */
public interface IIngestorListener<T>
{
   void ingested(T data, DataOrigin origin) throws IngestorException;
}
