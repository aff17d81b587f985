package com.belbeno.ingestor;

/**
 * Something to ingest, with where it came from.
 *
 * @param <T> the type of what is ingested.
 */
public class Ingestable<T>
{
   private final T m_object;
   private final DataOrigin m_origin;

   public Ingestable(T object, DataOrigin origin)
   {
      m_object = object;
      m_origin = origin;
   }

   public T getObject()
   {
      return m_object;
   }

   public DataOrigin getOrigin()
   {
      return m_origin;
   }
}
