/*
 * Holds repositories that are set through its setters and hands them to every RiskUpdateContext it
 * creates. createRiskUpdateContext passes its arguments straight to the RiskUpdateContext
 * constructor, so the elapsed-day check on the temporal flag runs there, and then injects the five
 * repositories. Any repository not set beforehand is injected as null. Setter calls made after a
 * context exists do not reach that context, since only the references are copied at creation.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.tags.TagAssessmentRepository;

/**
 * This simple factory enables the injection of repositories into the update context.
 */
public class RiskUpdateContextFactory
{
    private AssetGroupRepository    m_assetGroupRepository;
    private RiskRepository          m_riskRepository;
    private SiteRepository          m_siteRepository;
    private ScanRepository          m_scanRepository;
    private TagAssessmentRepository m_tagAssessmentRepository;
    
    
    public RiskUpdateContext createRiskUpdateContext( 
            RiskModel     riskModel, 
            boolean       requireTemporalUpdate,
            RiskConfig    riskConfig,
            long          lastTemporalUpdate,
            long          timeBasisMS )
    {
        RiskUpdateContext ctx = new RiskUpdateContext( 
                riskModel, 
                requireTemporalUpdate, 
                riskConfig,
                lastTemporalUpdate, 
                timeBasisMS );
        
        // The constructor takes no repositories, so they are attached after it returns, and every
        // context receives the same instances.
        ctx.setAssetGroupRepository( m_assetGroupRepository );
        ctx.setRiskRepository( m_riskRepository );
        ctx.setSiteRepository( m_siteRepository );
        ctx.setScanRepository( m_scanRepository );
        ctx.setTagAssessmentRepository( m_tagAssessmentRepository );
        
        return ctx;
    }
    
    public void setAssetGroupRepository( AssetGroupRepository assetGroupRepository )
    {
        m_assetGroupRepository = assetGroupRepository;
    }
    
    public void setRiskRepository( RiskRepository riskRepository )
    {
        m_riskRepository = riskRepository;
    }
    
    public void setSiteRepository( SiteRepository siteRepository )
    {
        m_siteRepository = siteRepository;
    }
    
    public void setScanRepository( ScanRepository scanRepository ) {
        this.m_scanRepository = scanRepository;
    }
    
    public void setTagAssessmentRepository( TagAssessmentRepository tagAssessmentRepository )
    {
        this.m_tagAssessmentRepository = tagAssessmentRepository;
    }
    
}
