package com.belbeno.nexpose.assetmanager;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * Resolves the target data source on each connection request from the silo the provider returns at
 * that moment.
 */
public abstract class AbstractSiloDataSource extends AbstractDataSource {

  private ISiloIDProvider m_siloIDProvider;

  public AbstractSiloDataSource(ISiloIDProvider provider) {
    Objects.requireNonNull(provider,"provider must not be null");
    m_siloIDProvider = provider;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return findDataSource().getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return findDataSource().getConnection(username, password);
  }

  /**
   * The silo is looked up per call, so one instance can serve different silos. A null silo ID
   * fails here instead of being passed to findSiloDataSource.
   */
  private DataSource findDataSource() throws SQLException {
    final SiloID siloID = m_siloIDProvider.getID();

    if (siloID == null) {
      throw new IllegalStateException("Cannot find a silo data source for a null silo id.");
    }
    return findSiloDataSource(siloID);
  }


  /**
   * Implement this method to define the way in which a data source will be found
   * for a {@link SiloID} instance.
   *
   * @param id the silo to find the data source for
   * @return the data source of the silo
   * @throws SQLException if the data source cannot be obtained
   */
  protected abstract DataSource findSiloDataSource(SiloID id) throws SQLException;
}
