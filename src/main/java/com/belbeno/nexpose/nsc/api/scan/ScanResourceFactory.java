/*
 * Spring component that builds a ScanResource from a BaseScan and a self-link builder. It adds the
 * inherited m_linkBuilderFactory, which the resource uses for its site, engine and statistics
 * links.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class ScanResourceFactory extends APIIdentifiableResourceFactory<ScanResource, BaseScan, ScanID> {

    @Override
    public ScanResource newInstance(BaseScan source, ISelfLinkBuilder<BaseScan> selfLink){
        return new ScanResource(source, selfLink,m_linkBuilderFactory);
    }
}
