package com.belbeno.asset.service;

import com.belbeno.entity.model.IDataOriginSession;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.config.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * The asset manager's service of assets. It keeps the assets that data origins (such as scans)
 * report in the table "asset" of its own schema, each with the asset that it now continues as,
 * if any. The data source of the schema comes from the factory, migrated with the scripts of the
 * migration location, when the first session is posted.
 */
public class AssetManagerService implements IAssetService
{
   /** The name of the asset manager's schema. */
   public static final String SCHEMA_NAME = "asset_manager";

   private final DataSourceFactory m_dataSourceFactory;
   private final String m_migrationLocation;
   private DataSource m_dataSource;

   /**
    * @param dataSourceFactory makes the data source of the asset manager's schema.
    * @param migrationLocation the directory, or "classpath:" and a resource folder, of the scripts
    *        that create the schema's tables.
    */
   public AssetManagerService(DataSourceFactory dataSourceFactory, String migrationLocation)
   {
      m_dataSourceFactory = dataSourceFactory;
      m_migrationLocation = migrationLocation;
   }

   @Override
   public IDataOriginSession getDataOriginSession()
   {
      return new DataOriginSession();
   }

   /**
    * Applies the session's changes, in the order they were made, in one transaction.
    *
    * @throws IllegalStateException if the changes cannot be stored.
    */
   @Override
   public void postDataOriginSession(IDataOriginSession session)
   {
      List<Change> changes = ((DataOriginSession)session).m_changes;
      if (changes.isEmpty())
         return;

      try (Connection connection = getDataSource().getConnection())
      {
         connection.setAutoCommit(false);
         try (PreparedStatement add = connection.prepareStatement(
                 "INSERT INTO asset (asset_id) VALUES (?) ON CONFLICT (asset_id) DO NOTHING");
              PreparedStatement remove = connection.prepareStatement(
                 "DELETE FROM asset WHERE asset_id = ? OR versioned_to = ?");
              PreparedStatement version = connection.prepareStatement(
                 "INSERT INTO asset (asset_id, versioned_to) VALUES (?, ?) ON CONFLICT (asset_id) DO UPDATE SET versioned_to = EXCLUDED.versioned_to");
              PreparedStatement reversion = connection.prepareStatement(
                 "UPDATE asset SET versioned_to = ? WHERE versioned_to = ?"))
         {
            for (Change change : changes)
            {
               if (change.m_newAssetID != null)
               {
                  // The new asset is known from now on, and all that continued as the old one
                  // continues as the new one.
                  execute(add, change.m_newAssetID);
                  execute(version, change.m_assetID, change.m_newAssetID);
                  execute(reversion, change.m_newAssetID, change.m_assetID);
               }
               else if (change.m_removed)
               {
                  execute(remove, change.m_assetID, change.m_assetID);
               }
               else
               {
                  execute(add, change.m_assetID);
               }
            }
            connection.commit();
         }
         catch (SQLException e)
         {
            connection.rollback();
            throw e;
         }
      }
      catch (SQLException e)
      {
         throw new IllegalStateException("Could not post the data origin session to the asset manager.", e);
      }
   }

   private synchronized DataSource getDataSource() throws SQLException
   {
      if (m_dataSource == null)
         m_dataSource = m_dataSourceFactory.createDataSource(new SchemaMigrationUnit(SCHEMA_NAME, m_migrationLocation, null, null));
      return m_dataSource;
   }

   private static void execute(PreparedStatement statement, UUID... assetIDs) throws SQLException
   {
      for (int i = 0; i < assetIDs.length; i++)
         statement.setObject(i + 1, assetIDs[i], Types.OTHER);
      statement.executeUpdate();
   }

   /**
    * One change that a session records.
    */
   private static class Change
   {
      private final UUID m_assetID;
      private final UUID m_newAssetID;
      private final boolean m_removed;

      Change(UUID assetID, UUID newAssetID, boolean removed)
      {
         m_assetID = assetID;
         m_newAssetID = newAssetID;
         m_removed = removed;
      }
   }

   /**
    * Gathers the changes of one data origin until they are posted.
    */
   private static class DataOriginSession implements IDataOriginSession
   {
      private final List<Change> m_changes = new ArrayList<>();

      @Override
      public synchronized void assetAdded(UUID assetID)
      {
         m_changes.add(new Change(assetID, null, false));
      }

      @Override
      public synchronized void assetRemoved(UUID assetID)
      {
         m_changes.add(new Change(assetID, null, true));
      }

      @Override
      public synchronized void assetIDVersionedTo(UUID assetID, UUID newAssetID)
      {
         m_changes.add(new Change(assetID, newAssetID, false));
      }
   }
}
