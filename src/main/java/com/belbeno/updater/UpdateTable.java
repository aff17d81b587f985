package com.belbeno.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The updates known to an installation, by ID, kept serialized in the update table file.
 */
public class UpdateTable implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final Map<Long, UpdateTableEntry> m_entries = new LinkedHashMap<>();

   /**
    * @return the table in the file; an empty one if the file does not exist.
    * @throws InvalidClassException if the table was written by another version of the class.
    * @throws UpdateException if the file cannot be read or holds no update table.
    */
   public static UpdateTable getUpdateTable(File file) throws InvalidClassException, UpdateException
   {
      if (!file.exists())
         return new UpdateTable();
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
      {
         Object table = in.readObject();
         if (!(table instanceof UpdateTable))
            throw new UpdateException("The file " + file + " holds no update table.");
         return (UpdateTable) table;
      }
      catch (ClassNotFoundException e)
      {
         throw new UpdateException("The file " + file + " holds no update table.", e);
      }
      catch (InvalidClassException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw new UpdateException("The file " + file + " cannot be read.", e);
      }
   }

   /**
    * Writes the table to the file.
    */
   public void save(File file) throws IOException
   {
      File parent = file.getParentFile();
      if (parent != null)
         parent.mkdirs();
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
      {
         out.writeObject(this);
      }
   }

   /**
    * @return the number of updates in the table.
    */
   public int getUpdateCount()
   {
      return m_entries.size();
   }

   public void add(UpdateTableEntry entry)
   {
      m_entries.put(entry.getDescriptor().getID(), entry);
   }

   /**
    * @return the entry of the update, or null.
    */
   public UpdateTableEntry getUpdateEntry(long updateID)
   {
      return m_entries.get(updateID);
   }

   public Iterator<UpdateTableEntry> updates()
   {
      return select(entry -> true);
   }

   /**
    * @return the updates that were not applied.
    */
   public Iterator<UpdateTableEntry> unprocessedUpdates()
   {
      return select(entry -> !entry.isApplied());
   }

   /**
    * @return the updates approved but not applied.
    */
   public Iterator<UpdateTableEntry> approvedUpdates()
   {
      return select(entry -> entry.isApproved() && !entry.isApplied());
   }

   /**
    * @return the updates that were applied.
    */
   public Iterator<UpdateTableEntry> processedUpdates()
   {
      return select(UpdateTableEntry::isApplied);
   }

   private Iterator<UpdateTableEntry> select(Predicate<UpdateTableEntry> filter)
   {
      List<UpdateTableEntry> entries = new ArrayList<>();
      for (UpdateTableEntry entry : m_entries.values())
         if (filter.test(entry))
            entries.add(entry);
      return entries.iterator();
   }
}
