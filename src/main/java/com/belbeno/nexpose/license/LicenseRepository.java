package com.belbeno.nexpose.license;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

/**
 * Stores what the licences grant: the asset limit of each silo and the licence modules that are
 * known to the database.
 */
public class LicenseRepository extends DatabaseRepository<LicenseRepository>
{
    /**
     * @return the greatest number of assets the silo may hold.
     */
    public int getMaxAssets(SiloID siloID)
    {
        return m_queryExecutor.getInteger(getSQL("q_getMaxAssets"), Parameters.params().set("siloID", siloID));
    }

    public void setMaxAssets(SiloID siloID, int maxAssets)
    {
        m_queryExecutor.update(getSQL("q_setMaxAssets"),
            Parameters.params().set("siloID", siloID).set("maxAssets", maxAssets));
    }

    /**
     * @return the names of the licence modules in the database.
     */
    public List<String> getLicenseModules()
    {
        return m_queryExecutor.queryForList(getSQL("q_getLicenseModules"), Parameters.noParams(), String.class);
    }

    public void createLicenseModule(String name, String description)
    {
        m_queryExecutor.update(getSQL("q_createLicenseModule"),
            Parameters.params().set("name", name).set("description", description));
    }

    @Override
    protected LicenseRepository self()
    {
        return this;
    }
}
