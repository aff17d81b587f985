/*
 * REST resource for SNMP trap alerts, shaped like the SMTP resource but with a community string
 * instead of sender and recipients. Read-side getters for id, name, enabled, maxAlerts and server
 * use the wrapped IAlertSettings. Setters fill local fields that validation checks and assemble
 * turns into SNMPAlertSettings, with port 162 given to the endpoint parser.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.SNMPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.validation.Validation;

public class SNMPAlertResource extends AlertResource {


    /**
     * Request input for assemble; of these, only the scan filter, vulnerability filter and
     * community are also returned by getters.
     */
    private boolean m_enabled;
    private String m_name;

    private int m_maxAlerts;
    private String m_server;

    private VulnFilterResource m_vulnFilter;
    private ScanFilterResource m_scanFilter;
    private String m_community;

    public SNMPAlertResource(){
        super();
    }

    public SNMPAlertResource(IAlertSettings object){
        super(object);
    }

    /**
     * Decodes the filter's type mask into the two flag objects for output; the filter must
     * implement IVulnerabilityAlertFilter for the severity cast.
     */
    public SNMPAlertResource(IAlertSettings object, IAlertFilter filter){
        super(object);
        setVulnFilter(getVulnFilter(filter));
        setScanFilter(getScanFilter(filter));
    }

    @JsonProperty("id")
    public int getID() {
        return m_object.getAlertID();
    }

    @JsonProperty("notification")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getType() {
        return m_object.getAlerterType();
    }

    @JsonProperty("name")
    public String getName() {
        return m_object.getName();
    }

    public SNMPAlertResource setName(String name) {
        m_name = name;
        return this;
    }

    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("enabled")
    public boolean isEnabled() {return m_object.isEnabled();}

    public void setEnabled(boolean enabled) {m_enabled = enabled;}


    @JsonProperty("maxAlerts")
    public int getMaxAlerts() {
        // Read from the wrapped settings' filter, not from the value set through setmaxAlerts.
        return m_object.getFilter().getMaxAlerts();
    }

    public SNMPAlertResource setmaxAlerts(int maxAlerts) {
        m_maxAlerts = maxAlerts;
        return this;
    }


    @JsonProperty("server")
    public String getServer() {
        return m_object.getServer().getNetworkNode().getAddress().toString();
    }

    public SNMPAlertResource setServer(String server) {
        m_server = server;
        return this;
    }

    @JsonProperty("scanFilter")
    public ScanFilterResource getScanFilter() {
        return m_scanFilter;
    }

    public SNMPAlertResource setScanFilter(ScanFilterResource scanFilter) {
        m_scanFilter = scanFilter;
        return this;
    }

    @JsonProperty("vulnFilter")
    public VulnFilterResource getVulnFilter() {
        return m_vulnFilter;
    }

    public SNMPAlertResource setVulnFilter(VulnFilterResource vulnFilter) {
        m_vulnFilter = vulnFilter;
        return this;
    }

    @JsonProperty("community")
    public String getCommunity() {
        return m_community;
    }

    public SNMPAlertResource setCommunity(String community) {
        m_community = community;
        return this;
    }

    @Override
    public IAlertSettings assemble() {
        SNMPAlertSettings SNMPsetting = null;
        // Example: pause, resume and potential set encode to 0x100000 | 0x200000 | 0x4000000 =
        // 0x4300000, stored with the severity and maxAlerts. A null filter throws
        // NullPointerException here.
        final StandardAlertFilter filter = new StandardAlertFilter(
                m_vulnFilter.getSeverityThreshold(),
                getFilterType(m_scanFilter, m_vulnFilter),
                m_maxAlerts
        );

        try {
            // Port 162 is given to parseEndpoint with the server string, and the community is
            // passed through unchanged.
            SNMPsetting = new SNMPAlertSettings(m_name, NetUtils.parseEndpoint(m_server, 162),m_community, filter);
        } catch (InvalidAddressException e) {
            // Parse failures surface as IllegalArgumentException with the address text.
            throw new IllegalArgumentException("Invalid server address: " + m_server, e);
        }
        SNMPsetting.setEnabled(m_enabled);
        // Assembled settings carry alert ID -1, not the wrapped settings' ID.
        SNMPsetting.setAlertID(-1);
        return SNMPsetting;
    }


    /**
     * Starts a fresh Validation without calling super, so the base notification check is not part
     * of this chain.
     */
    @Override
    public Validation<AlertResource> validation() {
        // Name, community and server must be non-empty, and both filters, which assemble reads,
        // must be given.
        return new Validation<>(this)
                .property("name")
                .value(m_name)
                .isNotEmpty()
                .withDefaultMessage()
                .property("community")
                .value(m_community)
                .isNotEmpty()
                .withDefaultMessage()
                .property("server")
                .value(m_server)
                .isNotEmpty()
                .withDefaultMessage()
                .property("scanFilter")
                .value(m_scanFilter)
                .isNotNull()
                .withDefaultMessage()
                .property("vulnFilter")
                .value(m_vulnFilter)
                .isNotNull()
                .withDefaultMessage();
    }

}
