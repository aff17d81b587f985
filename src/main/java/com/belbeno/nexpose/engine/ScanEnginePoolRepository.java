package com.belbeno.nexpose.engine;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class ScanEnginePoolRepository extends DatabaseRepository<ScanEnginePoolRepository>
{

  @Override
  protected ScanEnginePoolRepository self()
  {
    return this;
  }

  /**
   * Returns the engine pools stored in the DB. The engines and sites of the
   * pools are only fetched when the details flag is set.
   *
   * @param withDetails Whether or not the engines and sites are fetched.
   * @return The engine pools.
   */
  public Collection<ScanEnginePool> getScanEnginePools(boolean withDetails)
  {
    // Lists only the active pools, not the admin view that includes global pools.
    return getScanEnginePools(withDetails, false);
  }

  /**
   * Returns all engine pools stored in the DB, including the global ones.
   *
   * @param withDetails Whether or not the engines and sites are fetched.
   * @return The engine pools.
   */
  public Collection<ScanEnginePool> getGlobalScanEnginePools(boolean withDetails)
  {
    return getScanEnginePools(withDetails, true);
  }

  /**
   * This method returns the name of a scan engine pool based on the input ID.
   *
   * @param poolID The unique ID of the scan engine pool
   * @return null if not found or the engine pool name if found
   */
  public String getScanEnginePoolName(int poolID, MultiTenancyScope scope)
  {
    return m_queryExecutor.queryForObject(getSQL("q_getScanEnginePoolName"), Parameters.params().set("poolID", poolID).set("scope", scope.getShortString()), String.class);
  }

  /**
   * Adds a new scan pool and returns its unique ID.
   *
   * @param pool The pool info.
   * @return The pool ID.
   */
  public int createScanEnginePool(ScanEnginePool pool)
  {
    Objects.requireNonNull(pool, "Pool object cannot be empty");

    String poolName = pool.getName();
    MultiTenancyScope scope = pool.getScope();
    // Pool names must be unique within a scope.
    if (getScanEnginePool(pool.getName(), scope) != null)
    {
      throw new RuntimeException("Pool " + poolName + " already exists");
    }

    GeneratedKeyHolder holder = null;
    final String poolQuery;
    // Any scope other than SILO uses the global statements; the same split is used throughout this
    // class.
    if (scope == MultiTenancyScope.SILO)
    {
      poolQuery = "q_newPool";
    }
    else
    {
      poolQuery = "q_newGlobalPool";
    }

    holder = new GeneratedKeyHolder();
    m_queryExecutor.update(getSQL(poolQuery), Parameters.params().set("poolName", poolName).set("poolDate", System.currentTimeMillis()), holder);

    // The new pool's id is read from the generated key column seng_id.
    int poolID = (Integer) holder.getKeys().get("seng_id");
    // With no old pool, every engine of the new pool gets an association row.
    updateScanEngines(poolID, null, pool, scope);

    return poolID;
  }

  /**
   * Updates an existing pool entry and returns its ID.
   *
   * @param pool The pool info.
   * @return The pool ID.
   */
  public int updateScanEnginePool(ScanEnginePool pool)
  {

    int poolID;
    String poolQuery;

    String poolName = pool.getName();
    MultiTenancyScope scope = pool.getScope();

    poolID = pool.getID();
    // The stored name is looked up by id, so a rename works: the old pool is loaded under its old
    // name, and the new name is then written.
    String existingName = getScanEnginePoolName(poolID, scope);
    ScanEnginePool oldPool = getScanEnginePool(existingName, scope);
    if (oldPool == null)
    {
      throw new RuntimeException("Pool " + existingName + " does not exist");
    }
    if (!oldPool.getScope().equals(scope))
    {
      throw new RuntimeException("Cannot change the scope for an engine pool");
    }
    poolQuery = null;
    if (scope == MultiTenancyScope.SILO)
    {
      poolQuery = "q_updatePool";
    }
    else
    {
      poolQuery = "q_updateGlobalPool";
    }
    m_queryExecutor.update(getSQL(poolQuery), Parameters.params().set("poolID", poolID).set("poolName", poolName));
    updateScanEngines(poolID, oldPool, pool, scope);

    return poolID;
  }

  /**
   * Removes an engine pool and its engine associations.
   *
   * @param poolID The pool ID.
   * @param scope The scope of the pool.
   * @return True if the pool was removed
   */
  public boolean removeScanEnginePool(int poolID, MultiTenancyScope scope)
  {
    String poolName = getScanEnginePoolName(poolID, scope);

    if (poolName == null)
    {
      throw new RuntimeException("The pool " + poolName + " does not exist");
    }

    String brgName = null;
    String poolStmt = null;
    Parameters params = Parameters.params().set("poolID", poolID);

    if (scope == MultiTenancyScope.SILO)
    {
      brgName = "q_removePoolEngineBrg";
      poolStmt = "q_removePool";
    }
    else
    {
      brgName = "q_removeGlobalPoolEngineBrg";
      poolStmt = "q_removeGlobalPool";
      // Remove the pool from any silo profiles that may have been using it
      m_queryExecutor.update(getSQL("q_removeScanEnginePoolFromSiloProfile"), params);
    }

    m_queryExecutor.update(getSQL(brgName), params);
    // True only when the pool row delete affected at least one row.
    return m_queryExecutor.update(getSQL(poolStmt), params) > 0;
  }

  /**
   * Returns a pool by name
   *
   * @param poolName The pool name to search for.
   * @return A ScanEnginePool object in the database.
   */
  public ScanEnginePool getScanEnginePool(String poolName, MultiTenancyScope scope)
  {
    String poolStmt = null;
    if (scope == MultiTenancyScope.SILO)
    {
      poolStmt = "q_getPoolDetails";
    }
    else
    {
      poolStmt = "q_getGlobalPoolDetails";
    }

    SqlRowSet rs = m_queryExecutor.queryForRowSet(getSQL(poolStmt), Parameters.params().set("poolName", poolName));
    ScanEnginePool pool = null;
    ScanEngine engine;
    Integer id;

    // The query returns one row per pool engine. The pool is built from the first row, and every
    // row must carry the requested scope.
    while (rs.next())
    {
      String poolScope = rs.getString("pool_scope_cd");
      if (!scope.getShortString().equals(poolScope))
      {
        throw new RuntimeException("The pool scope do not match");
      }

      if (pool == null)
      {
        pool = new ScanEnginePool(rs.getInt("pool_id"), rs.getString("pool_name"), MultiTenancyScope.getMultiTenancyScope(poolScope));
      }

      id = rs.getInt("seng_id");
      // getInt returns 0 for an SQL NULL, so a pool without engines yields a row with id 0, and
      // that row adds nothing.
      if (id > 0)
      {
        engine = new ScanEngine(id, rs.getString("seng_name"), rs.getString("seng_addr"), rs.getInt("seng_port"));
        engine.setScope(MultiTenancyScope.getMultiTenancyScope(rs.getString("seng_scope_cd")));
        pool.addEngine(engine);
      }
    }
    // Null when no row matched the name in this scope.
    return pool;
  }

  /**
   * This method adds and removes the scan engine pool brgs. It will remove the
   * brgs that the new pool does not have and add the brgs that appear in this
   * new pool.
   *
   * @param poolId The pool ID.
   * @param oldPool The "old" pool.
   * @param newPool The pool with the updated collection of engines.
   * @param scope The scope of the pool.
   */
  private void updateScanEngines(int poolId, ScanEnginePool oldPool, ScanEnginePool newPool, MultiTenancyScope scope)
  {
    String addEngineStmt = null;
    String removeEngineStmt = null;

    if (scope == MultiTenancyScope.SILO)
    {
      removeEngineStmt = "q_removeScanEngineFromPool";
      addEngineStmt = "q_addScanEngineToPool";
    }
    else
    {
      removeEngineStmt = "q_removeGlobalScanEngineFromPool";
      addEngineStmt = "q_addGlobalScanEngineToPool";
    }

    Collection<ScanEngine> newBrgs = null;
    Collection<ScanEngine> removeBrgs = null;
    // The diff is by engine name. For old {A,B} and new {B,C}, C is added and A removed; B is left
    // alone.
    if (oldPool == null)
    {
      newBrgs = newPool.getScanEngines().values();
    }
    else
    {
      newBrgs = newPool.getDisjointScanEngines(oldPool);
      removeBrgs = oldPool.getDisjointScanEngines(newPool);
    }
    for (ScanEngine engine : newBrgs)
    {
      m_queryExecutor.update(getSQL(addEngineStmt),
              Parameters.params().set("poolID", poolId).set("sengID", engine.getID()));
    }
    if (removeBrgs != null)
    {
      for (ScanEngine engine : removeBrgs)
      {
        m_queryExecutor.update(getSQL(removeEngineStmt),
                Parameters.params().set("poolID", poolId).set("sengID", engine.getID()));
      }
    }
  }

  private Collection<ScanEnginePool> getScanEnginePools(boolean withDetails, boolean includeGlobal)
  {
    String poolStmt = null;
    // Pools are keyed by name, so repeated rows for one pool reuse it. Reloading its details is
    // harmless because addEngine replaces by name and addSite ignores known ids.
    Map<String, ScanEnginePool> pools = new HashMap<String, ScanEnginePool>();
    String poolName = null;

    if (includeGlobal)
    {
      poolStmt = "q_globalScanEnginePoolsAdmin";
    }
    else // Fetch the set of active pools
    {
      poolStmt = "q_scanEnginePools";
    }

    SqlRowSet rs = m_queryExecutor.queryForRowSet(getSQL(poolStmt), new MapSqlParameterSource());
    while (rs.next())
    {
      poolName = rs.getString("pool_name");
      ScanEnginePool pool = pools.get(poolName);

      if (pool == null)
      {
        pool = new ScanEnginePool(rs.getInt("pool_id"), poolName, MultiTenancyScope.getMultiTenancyScope(rs.getString("pool_scope_cd")));
        pools.put(poolName, pool);
      }
      if (withDetails)
      {
        // Without the global flag, the detail query follows each pool's own scope; the admin
        // listing always uses the admin detail query.
        if (!includeGlobal)
        {
          MultiTenancyScope scope = pool.getScope();
          if (scope == MultiTenancyScope.GLOBAL)
          {
            poolStmt = "q_getGlobalPoolDetails";
          }
          else
          {
            poolStmt = "q_getPoolDetails";
          }
        }
        else
        {
          poolStmt = "q_getGlobalPoolDetailsAdmin";
        }
        SqlRowSet rs2 = m_queryExecutor.queryForRowSet(getSQL(poolStmt), Parameters.params().set("poolName", pool.getName()));
        String engName = null;
        ScanEngine engine = null;
        while (rs2.next())
        {
          // The scan engine can be empty; if it is, the SEng columns will be null.
          engName = rs2.getString("seng_name");
          if (engName != null)
          {
            engine = new ScanEngine(rs2.getInt("seng_id"), engName, rs2.getString("seng_addr"), rs2.getInt("seng_port"));
            engine.setScope(MultiTenancyScope.getMultiTenancyScope(rs2.getString("seng_scope_cd")));
            pool.addEngine(engine);
          }
        }
        // Sites are loaded only when a silo id is present.
        if (m_siloIDProvider.getID() != null)
        {
          // Now, get the sites associated with this pool.
          String siteStmt = null;
          if (MultiTenancyScope.GLOBAL == pool.getScope())
          {
            siteStmt = "q_globalScanEngineSites";
          }
          else
          {
            siteStmt = "q_scanEngineSites";
          }
          // The engineID parameter carries the pool id.
          rs2 = m_queryExecutor.queryForRowSet(getSQL(siteStmt), Parameters.params().set("engineID", pool.getID()));
          while (rs2.next())
          {
            pool.addSite(rs2.getInt("site_id"), rs2.getString("site_name"));
          }
        }
      }
    }
    return pools.values();
  }
}
