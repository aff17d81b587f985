/*
 * Resolves connections to the current silo's database. The parent asks its provider for the silo
 * ID on each connection request, and this class maps that ID through DBManager.getSiloDataSource.
 */
package com.belbeno.nexpose.assetmanager;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DBManager;

import java.sql.SQLException;

import javax.sql.DataSource;

public class DefaultSiloDataSource extends AbstractSiloDataSource {

  public DefaultSiloDataSource(ISiloIDProvider provider) {
    super(provider);
  }

  @Override
  protected DataSource findSiloDataSource(SiloID id) throws SQLException {
    return DBManager.getSiloDataSource(id);
  }
}
