package com.belbeno.nexpose.nsc.api.scan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.engine.EngineResourceController;
import com.belbeno.nexpose.nsc.api.site.SiteResourceController;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.springframework.hateoas.Link;

/**
 * API view of one scan. Fields in SummaryView appear in both views, and fields marked only with
 * DetailsView appear only in the detailed view.
 */
public class ScanResource extends APIIdentifiableResource<BaseScan, ScanID> {

    public ScanResource(BaseScan scan, ISelfLinkBuilder<BaseScan> selfLinkBuilder,
                        URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        super(scan, selfLinkBuilder, linkBuilderFactory);
    }

    /**
     * The unique identifier for this scan.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("id")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    public ScanID getScanID() {
        return m_object.getScanID();
    }


    /**
     * HATEOAS link to the site.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("siteId")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    public Link getSiteID() {
        // A scan with no site yields a null link rather than a link built from a missing id.
        if(m_object.getSiteID() == null){
            return null;
        }
        return linkThat(invokes(SiteResourceController.class).getSite(m_object.getSiteID())).withRel("Site");
    }


    /**
     * HATEOAS link to the engine.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("engineId")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    public Link getEngineID() {
        // Same guard as the site link: no engine id means no link.
        if(m_object.getScanEngineID() == null){
            return null;
        }
        return linkThat(invokes(EngineResourceController.class).getEngine(m_object.getScanEngineID())).withRel("Engine");
    }

    /**
     * The engine name that this scan is running on or ran on in the past.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("engineName")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    public String getEngineName() {
        return m_object.getScanEngineName();
    }


    /**
     * The name of the site this scan belongs to.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    public String getSiteName() {
        // The JSON field is "name" but the value is the site's name, not a scan name.
        return m_object.getSiteName();
    }

    /**
     * What time did the scan start on the engine.
     *
     * @return date object
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("startTime")
    @JsonView({APIViews.DetailsView.class})
    public LocalDateTime getStartTime() {
        // Converts the stored instant to wall-clock time in the server's default zone, so the
        // output carries no offset and changes with the server zone. For example, 12:00 UTC
        // renders as 14:00 on a server set to UTC+2.
        return LocalDateTime.ofInstant(m_object.getStartedDate().toInstant(),ZoneId.systemDefault());
    }

    /**
     * The time the scan got to a completed state.
     *
     * @return date object
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("endTime")
    @JsonView({APIViews.DetailsView.class})
    public LocalDateTime getEndTime() {
        // Same conversion as the start time, also in the server's default zone.
        return LocalDateTime.ofInstant(m_object.getEndDate().toInstant(),ZoneId.systemDefault());
    }

    /**
     * The scan's current status.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("status")
    @JsonView({APIViews.DetailsView.class})
    public ScanStatus getStatus() {
        // The status is passed through its string form, so whatever getStatus returns must print
        // as a value convertScanStatus recognises.
        return ScanStatus.convertScanStatus(String.valueOf(m_object.getStatus()));
    }

    /**
     * Any message that describes the scan's current status.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("message")
    @JsonView({APIViews.DetailsView.class})
    public String getMessage() {
        return m_object.getReason();
    }


    /**
     * A HATEOAS link to live scan statistics.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("statistics")
    @JsonView({APIViews.DetailsView.class})
    public Link getStatistics() {
        // Links to the controller's statistics endpoint using the scan's own id.
        return linkThat(invokes(ScanResourceController.class).getStatistics(m_object.getID())).withRel("Scan Statistics");
    }
}
