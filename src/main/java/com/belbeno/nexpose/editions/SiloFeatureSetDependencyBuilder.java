package com.belbeno.nexpose.editions;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;
import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.nsc.silo.SiloProfileRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.report.ReportTemplateRepository;
import com.belbeno.query.IQueryLoader;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives a silo feature set the repositories it reads: the silos and the silo profiles, which the
 * administrative database holds, and the report templates of the silo itself, read from the
 * silo's database as the system user.
 */
public class SiloFeatureSetDependencyBuilder implements ISiloFeatureSetDependencyBuilder
{
    private SiloRepository          m_siloRepository;
    private SiloProfileRepository   m_siloProfileRepository;
    private IQueryLoader            m_reportTemplateQueries;

    public SiloFeatureSetDependencyBuilder setSiloRepository(SiloRepository siloRepository)
    {
        m_siloRepository = siloRepository;
        return this;
    }

    public SiloFeatureSetDependencyBuilder setSiloProfileRepository(SiloProfileRepository siloProfileRepository)
    {
        m_siloProfileRepository = siloProfileRepository;
        return this;
    }

    /**
     * @param queries The queries of the report template repository (report-templates.xml).
     */
    public SiloFeatureSetDependencyBuilder setReportTemplateQueries(IQueryLoader queries)
    {
        m_reportTemplateQueries = queries;
        return this;
    }

    @Override
    public Map<Class<?>, Object> buildDependencies(SiloID siloID)
    {
        ReportTemplateRepository reportTemplateRepository = new ReportTemplateRepository();
        try
        {
            reportTemplateRepository.setDataSource(DBManager.getSiloDataSource(siloID));
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Unable to reach the database of silo " + siloID.getID() + ".", e);
        }
        reportTemplateRepository.setQueries(m_reportTemplateQueries);
        reportTemplateRepository.setSiloIDProvider(new StaticSiloIDProvider(siloID));
        reportTemplateRepository.setUserIDProvider(new StaticUserIDProvider(SystemUserID.SYSTEM_USER_ID));

        Map<Class<?>, Object> dependencies = new HashMap<>();
        dependencies.put(SiloRepository.class, m_siloRepository);
        dependencies.put(SiloProfileRepository.class, m_siloProfileRepository);
        dependencies.put(ReportTemplateRepository.class, reportTemplateRepository);
        return dependencies;
    }
}
