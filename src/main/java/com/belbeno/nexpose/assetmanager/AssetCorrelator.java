/*
 * Links the asset rows a scan wrote per node to asset rows per device in the default silo's
 * database. correlate opens a data origin session, which doCorrelation fills and correlate posts.
 * For each node_asset_bridge row of the scan, doCorrelation marks the node asset as versioned to
 * the device's existing asset. If the node's device has no asset yet, it records the node asset as
 * added and inserts a device_asset_bridge row. Nodes with no device are left untouched. Bridge
 * rows of correlated nodes are then deleted, all in one transaction.
 */
package com.belbeno.nexpose.assetmanager;

import com.belbeno.asset.service.IAssetService;
import com.belbeno.contracts.Contracts;
import com.belbeno.entity.model.IDataOriginSession;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scan.ISiloScanContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

/** This class is responsible for correlating the node_asset_bridge and the device_asset_bridge tables.
 *
 * */
public class AssetCorrelator {

  private ISiloScanContext m_context;
  private IAssetService m_assetService;
  /**
   * Set at the start of each correlate call and used by doCorrelation, so it is null until
   * correlate runs.
   */
  private IDataOriginSession m_dataOriginSession;

  public AssetCorrelator(final ISiloScanContext scanContext, final IAssetService assetService) {
    m_context = Contracts.nonNullValue(scanContext, "scan context");
    m_assetService = Contracts.nonNullValue(assetService, "asset service");
  }

  /** This is the entry point for the scan hook to run this logic */
  public void correlate() {

    try {
      // The session is obtained before doCorrelation because doCorrelation records its version and
      // add events on it.
      m_dataOriginSession = m_assetService.getDataOriginSession();
      // The default silo's data source is used whatever silo the scan context belongs to.
      doCorrelation(m_context.getScanID(), DBManager.getSiloDataSource(SiloID.DEFAULT_SILO_ID));
      // Reached only when doCorrelation returns normally; an SQLException jumps to the catch, so
      // nothing is posted.
      m_assetService.postDataOriginSession(m_dataOriginSession);
    } catch (SQLException e) {
      // SQLExceptions are logged and swallowed here, so the scan hook caller sees no failure;
      // other exceptions propagate.
      LoggerConstants.DEFAULT_LOGGER.error("There was a problem getting a silo DB connection", e);
    }
  }

  /**
   * Main entry point for doing the correlation work
   *
   * @param scanID     the scan that we are correlating data from
   * @param dataSource the data source to perform work on
   */
  private void doCorrelation(final ScanID scanID, final DataSource dataSource) throws SQLException {

    // Left at 0 unless debug logging is on, and only read inside the debug branch in the finally
    // block.
    long startTime = 0L;

    if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
      startTime = System.currentTimeMillis();
    }

    final Connection connection = dataSource.getConnection();
    // Auto-commit is off so that every insert and the delete batch commit together at the end or
    // roll back together.
    connection.setAutoCommit(false);
    try {
      try {
        try (final PreparedStatement deviceByNodeQuery = connection.prepareStatement("SELECT da.asset_id FROM device_asset_bridge da JOIN device_nodes dn ON dn.dev_id = da.device_id AND dn.node_id = ?");
             final PreparedStatement deviceForNodeQuery = connection.prepareStatement("SELECT dn.dev_id FROM device_nodes dn WHERE dn.node_id = ?");
             final PreparedStatement deleteFromNodeAssetBridge = connection.prepareStatement("DELETE FROM node_asset_bridge WHERE node_id = ?");
             final PreparedStatement insertDeviceAssetBridge = connection.prepareStatement("INSERT into device_asset_bridge (device_id, asset_id) VALUES (?, ?)");
             final PreparedStatement getNodeAssets = connection.prepareStatement("SELECT node_id, asset_id FROM node_asset_bridge where scan_id = ?")) {
          // A set, so a node that appears in several rows for the scan is deleted only once in the
          // batch.
          final Set<Long> nodesCorrelated = new HashSet<>();
          getNodeAssets.setLong(1, (long) scanID.getID());
          try (ResultSet nodeRSet = getNodeAssets.executeQuery()) {
            while (nodeRSet.next()) {
              final long nodeID = nodeRSet.getLong("node_id");
              deviceByNodeQuery.setLong(1, nodeID);
              ResultSet deviceIDRSet = deviceByNodeQuery.executeQuery();

              // Only the first device asset row is used if the node's device maps to several
              // assets.
              if (deviceIDRSet.next()) {
                final UUID deviceAssetID = (UUID) deviceIDRSet.getObject("asset_id");
                final UUID nodeAssetID = (UUID) nodeRSet.getObject("asset_id");
                // For example, if node 7's row holds asset A and its device already has asset B, A
                // is recorded as versioned to B.
                m_dataOriginSession.assetIDVersionedTo(nodeAssetID, deviceAssetID);
                nodesCorrelated.add(nodeID);
              } else {
                // The node's device has no asset yet, so the device is looked up directly to give
                // it the node's asset.
                deviceForNodeQuery.setLong(1, nodeID);
                final ResultSet deviceRSet = deviceForNodeQuery.executeQuery();
                // With no device row, the node is not added to nodesCorrelated, so its
                // node_asset_bridge row stays.
                if (deviceRSet.next()) {
                  final UUID nodeAssetID = (UUID) nodeRSet.getObject("asset_id");
                  m_dataOriginSession.assetAdded(nodeAssetID);
                  insertDeviceAssetBridge.setLong(1, deviceRSet.getLong("dev_id"));
                  // Types.OTHER passes the UUID through to the driver for the asset_id column.
                  insertDeviceAssetBridge.setObject(2, nodeAssetID, Types.OTHER);
                  insertDeviceAssetBridge.executeUpdate();
                  nodesCorrelated.add(nodeID);
                }
              }
            }
          }
          // The batch is only built and run when at least one node was correlated.
          if (nodesCorrelated.size() > 0) {
            for (Long nodeID : nodesCorrelated) {
              deleteFromNodeAssetBridge.setLong(1, nodeID);
              deleteFromNodeAssetBridge.addBatch();
            }
            // Deletes run after the loop has finished reading node_asset_bridge, so the rows being
            // read are not removed mid-iteration.
            deleteFromNodeAssetBridge.executeBatch();
          }
          connection.commit();
        }
      } catch (SQLException e) {
        // The error is logged and rethrown, so correlate does not post the session.
        connection.rollback();

        LoggerConstants.DEFAULT_LOGGER.error("Problem merging assets", e);
        throw e;
      }
    } finally {
      try {
        if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
          LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Asset model correlation complete.",
                  LogUtils.forScan(scanID),
                  LogUtils.withTime(startTime)));
        }

        // Auto-commit is restored on both success and failure paths, and the inner finally still
        // closes the connection if this call throws.
        connection.setAutoCommit(true);
      } finally {
        try {
          connection.close();
        } catch (SQLException e) {
          // A close failure is only logged, so it does not replace an exception already thrown
          // from the body.
          LoggerConstants.DEFAULT_LOGGER.error("There was a problem closing the connection", e);
        }
      }
    }
  }
}
