/*
 * Bundles everything a risk criterion needs while scores are recalculated: the risk model and
 * config, the time basis, whether time-dependent factors must be refreshed, the repositories,
 * reusable per-kind contexts (asset, collection, service, vulnerability) and two free-form
 * key/value maps for context and status data. RiskUpdateContextFactory builds instances and
 * injects the repositories through the setters. The copy constructor produces a context with the
 * same collaborators but its own maps and fresh per-kind contexts.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.tags.TagAssessmentRepository;
import com.belbeno.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Context assembly point for all data needed to calculate
 * the dynamic risk scores. Each strategy will provide a bucket 
 * and the consumer will have access to the bucket as a
 * degenerate argument in the strategy.
 */
public class RiskUpdateContext
{
    private RiskModel   m_riskModel;
    private RiskConfig  m_riskConfig;
    private boolean     m_requireTemporalUpdate;
    /**
     * Both times are millisecond values compared by subtraction; m_timeBasisMS is the instant that
     * temporal factors measure against, such as the end point of a vulnerability's age.
     */
    private long        m_lastTemporalUpdate;
    private long        m_timeBasisMS;
 
    /**
     * Per-kind contexts are created once per instance and changed in place. ServiceRiskStrategy,
     * for example, calls setService on the service context before each evaluation, so evaluations
     * using one context must run one at a time.
     */
    private AssetRiskContext m_assetCtx     = new AssetRiskContext();
    private CollectionRiskContext m_collCtx = new CollectionRiskContext();
    private ServiceRiskContext m_svcCtx     = new ServiceRiskContext();
    private VulnerabilityRiskContext m_vulnCtx = new VulnerabilityRiskContext();
    
    /**
     * Keyed by string; HashMap accepts null keys and values, and a repeated key replaces the
     * earlier value.
     */
    private HashMap<String, Object> m_contextData = new HashMap<>();
    
    private AssetGroupRepository    m_assetGroupRepository;
    private RiskRepository          m_riskRepository;
    private ScanRepository          m_scanRepository;
    private SiteRepository          m_siteRepository;
    private TagAssessmentRepository m_tagAssessmentRepository;
    
    /**
     * Kept apart from the context data so that each map can be cleared on its own.
     */
    private HashMap<String, Object> m_statusData = new HashMap<>();
    
    /**
     * Copies the source's collaborators, times and temporal flag without re-running the
     * elapsed-day check, so the flag is taken exactly as the source holds it. The per-kind
     * contexts are not copied; the new instance gets fresh ones from the field initializers.
     */
    public RiskUpdateContext(RiskUpdateContext riskUpdateContext)
    {
        Objects.requireNonNull( riskUpdateContext, "The risk update context cannot be null" );
        
        this.m_assetGroupRepository = riskUpdateContext.getAssetGroupRepository();
        this.m_scanRepository = riskUpdateContext.getScanRepository();
        this.m_siteRepository = riskUpdateContext.getSiteRepository();
        this.m_riskRepository = riskUpdateContext.getRiskRepository();
        this.m_tagAssessmentRepository = riskUpdateContext.getTagAssessmentRepository();

        this.m_riskModel = riskUpdateContext.getRiskModel();
        // No getter exists for the config, so the field is read directly and the same RiskConfig
        // instance is shared.
        this.m_riskConfig = riskUpdateContext.m_riskConfig;
        this.m_lastTemporalUpdate = riskUpdateContext.getLastTemporalUpdate();
        this.m_timeBasisMS = riskUpdateContext.getTimeBasis();
        this.m_requireTemporalUpdate = riskUpdateContext.requireTemporalUpdate();
        // Copying into new HashMaps means later puts or clears on either context do not reach the
        // other, though the stored value objects themselves are shared.
        this.m_contextData = new HashMap<>( riskUpdateContext.getContextData() );
        this.m_statusData = new HashMap<>( riskUpdateContext.getStatusData() );
    }

    /**
     * Require temporal updates if and only any day has passed in
     * elapsed time from the last temporal update to the
     * current time basis.
     */
    
    public RiskUpdateContext( 
        RiskModel   riskModel, 
        boolean     requireTemporalUpdate,
        RiskConfig  riskConfig,
        long        lastTemporalUpdate,
        long        timeBasisMS
    )
    {
        this.m_timeBasisMS      = timeBasisMS;
        this.m_riskModel        = riskModel;
        this.m_riskConfig       = riskConfig;
        this.m_lastTemporalUpdate   = lastTemporalUpdate;
        this.m_requireTemporalUpdate = requireTemporalUpdate;
        
        // A true argument is kept as is; only a false one is re-derived from the elapsed time.
        if ( this.m_requireTemporalUpdate == false ) {
            long timeDiffMS   = (this.m_timeBasisMS - this.m_lastTemporalUpdate);
            // Integer division truncates toward zero: a gap of 1.5 × MS_IN_DAY gives 1 and forces
            // an update, while 0.9 × MS_IN_DAY gives 0 and leaves it off. A time basis at least
            // one MS_IN_DAY before the last update gives a negative count, which also forces an
            // update.
            long timeDiffDays = timeDiffMS / TimeUtils.MS_IN_DAY;
            
            this.m_requireTemporalUpdate = (timeDiffDays != 0);
        }
    }
    
    /**
     * Sets the time basis and forces time-dependent risk functions to recalculate.
     */
    public void enforceTemporal( long timeBasisMS )
    {
        // The last temporal update time is left unchanged, and the flag stays true for the life of
        // this context because nothing sets it back to false.
        this.m_timeBasisMS = timeBasisMS;
        this.m_requireTemporalUpdate = true;
    }
    
    public RiskModel getRiskModel()
    {
        return m_riskModel;
    }
    
    public boolean isIncludeRiskModifier()
    {
        // Reads the flag from the config on every call, so the config must be non-null for any
        // context that reaches this.
        return m_riskConfig.isIncludeRiskModifier();
    }
    
    public long getLastTemporalUpdate()
    {
        return m_lastTemporalUpdate;
    }
    
    public boolean requireTemporalUpdate()
    {
        return m_requireTemporalUpdate;
    }
    
    public long getTimeBasis()
    {
        return m_timeBasisMS;
    }
    
    public AssetRiskContext getAssetRiskContext()
    {
        return m_assetCtx;
    }
    
    public CollectionRiskContext getCollectionRiskContext()
    {
        return m_collCtx;
    }
    
    public ServiceRiskContext getServiceRiskContext()
    {
        return m_svcCtx;
    }
    
    public VulnerabilityRiskContext getVulnerabilityRiskContext()
    {
        return m_vulnCtx;
    }

    public void setContextData( String key, Object value )
    {
        m_contextData.put( key, value );
    }
    
    public Object getContextData( String key )
    {
        // Returns null both for an absent key and for a key stored with a null value.
        return m_contextData.get( key );
    }
    
    public void clearContextData()
    {
        // Clears only the context map; status data and the per-kind contexts are untouched.
        m_contextData.clear();
    }
    
    public void setStatusData( String key, Object value )
    {
        m_statusData.put( key, value );
    }
    
    public Object getStatusData( String key )
    {
        return m_statusData.get( key );
    }
    
    public void clearStatusData()
    {
        m_statusData.clear();
    }
    
    public void setRiskRepository( RiskRepository riskRepository )
    {
        m_riskRepository = riskRepository;
    }

    public RiskRepository getRiskRepository()
    {
        return m_riskRepository;
    }
    
    public void setAssetGroupRepository( AssetGroupRepository assetGroupRepository )
    {
        m_assetGroupRepository = assetGroupRepository;
    }
    
    public AssetGroupRepository getAssetGroupRepository()
    {
        return m_assetGroupRepository;
    }

    public ScanRepository getScanRepository() {
        return m_scanRepository;
    }
    
    public void setScanRepository( ScanRepository scanRepository ) {
        this.m_scanRepository = scanRepository;
    }

    public SiteRepository getSiteRepository()
    {
        return m_siteRepository;
    }

    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = siteRepository;
    }
    
    public TagAssessmentRepository getTagAssessmentRepository()
    {
        return m_tagAssessmentRepository;
    }
    
    public void setTagAssessmentRepository( TagAssessmentRepository tagAssessmentRepository )
    {
        m_tagAssessmentRepository = tagAssessmentRepository;
    }

    /**
     * Returns the live map, not a copy: changes made through it alter this context, and the copy
     * constructor reads entries through this getter.
     */
    public Map<String, Object> getContextData() {
        return m_contextData;
    }

    public Map<String, Object> getStatusData() {
        return m_statusData;
    }
}
