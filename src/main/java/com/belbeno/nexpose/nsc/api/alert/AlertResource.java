/*
 * Base REST resource for alert settings. Jackson reads the notification property to pick the SNMP,
 * Syslog or SMTP subclass. The helpers below translate between the integer type mask of an
 * IAlertFilter and the flag objects ScanFilterResource and VulnFilterResource. Subclass
 * constructors decode a mask with getScanFilter and getVulnFilter, and their assemble methods
 * encode the flags back with getFilterType. The base class itself only validates the notification
 * name and cannot be assembled.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.spring.rest.resource.RESTComposedResource;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

/**
 * Because visible is true, the notification value also reaches setNotification. A missing or
 * unlisted value deserializes as plain AlertResource through defaultImpl.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        visible = true,
        include = JsonTypeInfo.As.PROPERTY,
        property = "notification",
        defaultImpl = AlertResource.class
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SNMPAlertResource.class, name = "SNMP"),
        @JsonSubTypes.Type(value = SyslogAlertResource.class, name = "Syslog"),
        @JsonSubTypes.Type(value = SMTPAlertResource.class, name = "SMTP")
})

public class AlertResource extends RESTComposedResource<IAlertSettings> implements IAssembler<IAlertSettings>, IValidatable<AlertResource> {

    // Written by setNotification and read only by validation.
    private String m_notification;

    public AlertResource(){
        super();
    }

    public AlertResource(IAlertSettings object){
        super(object);
    }

    @JsonProperty(value = "notification")
    public final void setNotification(String notification) {
        this.m_notification = notification;
    }

    @Override
    public IAlertSettings assemble() {
        // The base type carries no alerter details, so only subclasses build settings; calling
        // this on a plain AlertResource throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Validation<AlertResource> validation(){
        // Notification must be present, and a present value is checked with isEnum against
        // NotificationType through the case-insensitive fromString, reporting
        // alert.notification.type.invalid on failure.
        return new Validation<>(this)
                .property("notification")
                .value(m_notification)
                .isNotNull().withDefaultMessage()
                .and()
                .when(m_notification != null)
                .then(m_notification)
                .isEnum(NotificationType.class, NotificationType::fromString).withMessage("alert.notification.type.invalid");
    }

    // Builds the mask by ORing one bit per set flag: scan events use 0x10000 to 0x200000 and
    // vulnerability kinds use 0x1000000 to 0x4000000. For example, start, fail and confirmed give
    // 0x10000 | 0x40000 | 0x2000000 = 0x2050000. Both arguments are dereferenced, so a null filter
    // throws NullPointerException.
    public int getFilterType(ScanFilterResource scanFilter, VulnFilterResource vulnFilter){
        final ScanFilterResource             scanResource = scanFilter;
        final VulnFilterResource            vulnResource = vulnFilter;

        int typeMask = 0;

        if (scanResource.getScanStart()) {
            typeMask |= 0x10000;
        }
        if (scanResource.getScanStop()) {
            typeMask |= 0x20000;
        }
        if (scanResource.getScanFailed()) {
            typeMask |= 0x40000; // Scan failed
        }
        if (scanResource.getScanPause()) {
            typeMask |= 0x100000; // Scan paused
        }
        if (scanResource.getScanResume()) {
            typeMask |= 0x200000; // scan resumed
        }
        if (vulnResource.isVulnExploit()) {
            typeMask |= 0x1000000;
        }
        if (vulnResource.isVulnVersion()) {
            typeMask |= 0x2000000;
        }
        if (vulnResource.isVulnPotential()) {
            typeMask |= 0x4000000;
        }
        return typeMask;
    }

    protected ScanFilterResource getScanFilter(IAlertFilter filter) {
        final ScanFilterResource scanResource = new ScanFilterResource();
        // Each flag is the test of one bit, the inverse of getFilterType, so 0x2050000 yields
        // start and fail true and stop, pause and resume false.
        final int typeMask = filter.getTypeMask();

        scanResource.setScanStart((typeMask & 0x10000) == 0x10000);
        scanResource.setScanStop((typeMask & 0x20000) == 0x20000);
        scanResource.setScanFailed((typeMask & 0x40000) == 0x40000);
        scanResource.setScanPause((typeMask & 0x100000) == 0x100000);
        scanResource.setScanResume((typeMask & 0x200000) == 0x200000);

        return scanResource;
    }

    protected VulnFilterResource getVulnFilter(IAlertFilter filter) {
        final VulnFilterResource vulnResource = new VulnFilterResource();
        final int typeMask = filter.getTypeMask();

        vulnResource.setVulnExploit((typeMask & 0x1000000) == 0x1000000);
        vulnResource.setVulnVersion((typeMask & 0x2000000) == 0x2000000);
        vulnResource.setVulnPotential((typeMask & 0x4000000) == 0x4000000);
        // Severity comes from a cast, so the filter must implement IVulnerabilityAlertFilter or
        // this throws ClassCastException.
        vulnResource.setSeverityThreshold(((IVulnerabilityAlertFilter)filter).getSeverityThreshold());

        return vulnResource;
    }

}
