/*
 * REST resource for email alerts that works in two directions. Built from IAlertSettings, it
 * reports id, name, enabled, maxAlerts and server from those settings and decodes a filter's type
 * mask into scan and vulnerability flags. Deserialized from a request, its setters fill local
 * fields and validation checks them. Assemble then turns them into an SMTPAlertSettings with a
 * StandardAlertFilter, passing DEFAULT_PORT to the server parser.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.SMTPAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;

public class SMTPAlertResource extends AlertResource {


    /**
     * Port handed to NetUtils.parseEndpoint along with the server string when assembling.
     */
    public static final int DEFAULT_PORT = 25;

    /**
     * These fields hold request input for assemble. Several getters ignore them and read the
     * wrapped settings, so a value set here is not what getName, getServer, isEnabled or
     * getMaxAlerts report.
     */
    private boolean m_enabled;
    private String m_name;

    private int m_maxAlerts;
    private String m_server;
    /**
     * Starts empty, so validation and the recipient loop in assemble work when no recipients were
     * sent.
     */
    private List<String> m_recipients = new ArrayList<>();
    private boolean m_verbose;
    private VulnFilterResource m_vulnFilter;
    private ScanFilterResource m_scanFilter;
    private String m_fromAddress;

    public SMTPAlertResource(){
        super();
    }

    public SMTPAlertResource(IAlertSettings object){
        super(object);
    }

    /**
     * Used for output: the filter's type mask is split into the two flag objects, and the filter
     * must implement IVulnerabilityAlertFilter for the severity cast.
     */
    public SMTPAlertResource(IAlertSettings object, IAlertFilter filter){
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
        // Serialized under notification only in the details view, taken from the wrapped settings'
        // alerter type.
        return m_object.getAlerterType();
    }

    @JsonProperty("name")
    public String getName() {
        return m_object.getName();
    }

    public SMTPAlertResource setName(String name) {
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
        return m_object.getFilter().getMaxAlerts();
    }

    public SMTPAlertResource setmaxAlerts(int maxAlerts) {
        m_maxAlerts = maxAlerts;
        return this;
    }


    @JsonProperty("server")
    public String getServer() {
        // Reports only the address of the wrapped server's network node, formatted by its
        // toString.
        return m_object.getServer().getNetworkNode().getAddress().toString();
    }

    public SMTPAlertResource setServer(String server) {
        m_server = server;
        return this;
    }

    @JsonIgnore
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @JsonProperty("sender")
    public String getFromAddress() {
        // Unlike name or server, sender, recipients and verbosity come from local fields. A
        // resource built from settings therefore reports them as null, an empty list and false
        // unless they are set.
        return m_fromAddress;
    }

    public SMTPAlertResource setFromAddress(String fromAddress) {
        m_fromAddress = fromAddress;
        return this;
    }

    @JsonProperty("recipients")
    public List<String> getRecipients() {
        return m_recipients;
    }

    public SMTPAlertResource setRecipients(List<String> recipients) {
        m_recipients = recipients;
        return this;
    }

    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    @JsonProperty("verbose")
    public boolean getVerbosity() {
        return m_verbose;
    }

    public SMTPAlertResource setVerbosity(boolean verbose) {
        m_verbose = verbose;
        return this;
    }


    @JsonProperty("scanFilter")
    public ScanFilterResource getScanFilter() {
        return m_scanFilter;
    }

    public SMTPAlertResource setScanFilter(ScanFilterResource scanFilter) {
        m_scanFilter = scanFilter;
        return this;
    }

    @JsonProperty("vulnFilter")
    public VulnFilterResource getVulnFilter() {
        return m_vulnFilter;
    }

    public SMTPAlertResource setVulnFilter(VulnFilterResource vulnFilter) {
        m_vulnFilter = vulnFilter;
        return this;
    }

    @Override
    public IAlertSettings assemble() {
        IAlertSettings setting = null;
        SMTPAlertSettings smtpSetting = null;
        // The filter is built before the settings from severity, the encoded mask and maxAlerts; a
        // null scan or vulnerability filter throws NullPointerException here.
        final StandardAlertFilter filter = new StandardAlertFilter(
                m_vulnFilter.getSeverityThreshold(),
                getFilterType(m_scanFilter, m_vulnFilter),
                m_maxAlerts
        );

        try {
            // An InvalidAddressException from parsing the server becomes an unchecked
            // IllegalArgumentException that carries the server text.
            smtpSetting = new SMTPAlertSettings(m_name, NetUtils.parseEndpoint(m_server,DEFAULT_PORT), filter);
        } catch (InvalidAddressException e) {
            throw new IllegalArgumentException("Invalid server: " + m_server, e);
        }
        smtpSetting.setVerbosity( m_verbose);
        smtpSetting.setSender( m_fromAddress);
        smtpSetting.setEnabled(m_enabled);
        // Recipients are added one by one in list order, exactly as sent.
        for ( final String recipient : m_recipients ){
            smtpSetting.addRecipient( recipient );
        }
        // Assembled settings carry alert ID -1 rather than any ID of wrapped settings.
        smtpSetting.setAlertID(-1);
        setting = smtpSetting;
        return setting;
    }

    /**
     * Builds a new Validation without calling super, so the notification check of the base class
     * is not part of this chain.
     */
    @Override
    public Validation<AlertResource> validation() {
        EmailValidator.getInstance();

        // Name, recipients and both filters, which assemble reads, are checked. An empty recipient
        // list fails with site.recipients.invalid.
        return new Validation<>(this)
                .property("name")
                .value(m_name)
                .isNotEmpty().withDefaultMessage()

                .property("recipients")
                .value(m_recipients)
                .not(m_recipients.isEmpty()).withMessage("site.recipients.invalid", m_recipients)

                .property("scanFilter")
                .value(m_scanFilter)
                .isNotNull().withDefaultMessage()

                .property("vulnFilter")
                .value(m_vulnFilter)
                .isNotNull().withDefaultMessage();

    }

}
