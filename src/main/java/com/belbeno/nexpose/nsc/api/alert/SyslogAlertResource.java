/*
 * Converts between stored syslog alert settings and the JSON alert resource. A resource built
 * around existing settings serves id, name, server, maxAlerts and enabled from them, while a
 * resource bound from input keeps its values in private fields. assemble turns those fields into a
 * new SyslogAlertSettings holding a StandardAlertFilter made from the two filter resources.
 * validation checks every field assemble dereferences, so it lets a caller catch missing filters
 * before assemble would fail on them.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.StandardAlertFilter;
import com.belbeno.nexpose.alert.SyslogAlertSettings;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.validation.Validation;

/**
 * The id, name, maxAlerts, server and enabled getters read the wrapped settings. The setters only
 * fill the fields that assemble uses.
 */
public class SyslogAlertResource extends AlertResource {

    /**
     * Read by assemble; isEnabled can replace whatever setEnabled stored here.
     */
    private boolean m_enabled;
    private String m_name;

    /**
     * Stays 0 unless setmaxAlerts is called, and goes unchanged into the filter's max-alerts
     * argument.
     */
    private int m_maxAlerts;
    /**
     * May carry a port; assemble parses it with 514 as the fallback port.
     */
    private String m_server;

    private VulnFilterResource m_vulnFilter;
    private ScanFilterResource m_scanFilter;

    public SyslogAlertResource(){
        super();

    }

    public SyslogAlertResource(IAlertSettings object){
        super(object);
    }

    /**
     * Fills both filter fields from the given filter, so a wrapped resource can serialize its
     * filters; name, server and maxAlerts fields stay unset.
     */
    public SyslogAlertResource(IAlertSettings object, IAlertFilter filter){
        super(object);
        setVulnFilter(getVulnFilter(filter));
        setScanFilter(getScanFilter(filter));
    }

    @JsonProperty("id")
    public int getID() {
        return m_object.getAlertID();
    }

    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getType() {
        return m_object.getAlerterType();
    }

    @JsonProperty("name")
    public String getName() {
        return m_object.getName();
    }

    public SyslogAlertResource setName(String name) {
        m_name = name;
        return this;
    }


    @JsonProperty("maxAlerts")
    public int getMaxAlerts() {
        return m_object.getFilter().getMaxAlerts();
    }

    public SyslogAlertResource setmaxAlerts(int maxAlerts) {
        m_maxAlerts = maxAlerts;
        return this;
    }


    @JsonProperty("server")
    public String getServer() {
        // Only the address is returned, so a server given with a port does not round-trip through
        // this getter.
        return m_object.getServer().getNetworkNode().getAddress().toString();
    }

    public SyslogAlertResource setServer(String server) {
        m_server = server;
        return this;
    }

    @JsonProperty("scanFilter")
    public ScanFilterResource getScanFilter() {
        return m_scanFilter;
    }

    /**
     * The same JSON name is put on the setter, so input under "scanFilter" binds here.
     */
    @JsonProperty("scanFilter")
    public SyslogAlertResource setScanFilter(ScanFilterResource scanFilter) {
        m_scanFilter = scanFilter;
        return this;
    }


    @JsonProperty("enabled")
    public boolean isEnabled() {
        // This also overwrites m_enabled with the wrapped value. Serializing before assemble
        // therefore replaces an enabled flag set from input.
        return m_enabled = m_object.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    @JsonProperty("vulnFilter")
    public VulnFilterResource getVulnFilter() {
        return m_vulnFilter;
    }

    /**
     * Like setScanFilter, input under "vulnFilter" binds to this setter.
     */
    @JsonProperty("vulnFilter")
    public SyslogAlertResource setVulnFilter(VulnFilterResource vulnFilter) {
        m_vulnFilter = vulnFilter;
        return this;
    }


    @Override
    public IAlertSettings assemble() {
        SyslogAlertSettings setting = null;
        // The filter is built before the server is parsed, so a null m_vulnFilter fails here with
        // a NullPointerException before any address error can arise.
        final StandardAlertFilter filter = new StandardAlertFilter(
                m_vulnFilter.getSeverityThreshold(),
                getFilterType(m_scanFilter, m_vulnFilter),
                m_maxAlerts
        );
        try {
            // 514 is used as the port when the server string gives none.
            setting = new SyslogAlertSettings(m_name, NetUtils.parseEndpoint(m_server, 514), filter);
        } catch (InvalidAddressException e) {
            // The parse failure is kept as the cause, and the unparsed server string is put in the
            // message.
            throw new IllegalArgumentException("Invalid server: " + m_server, e);
        }

        setting.setEnabled(m_enabled);
        // Every assembled setting gets alert ID -1, whatever ID the wrapped settings had.
        setting.setAlertID(-1);
        return setting;
    }



    /**
     * Severity threshold and maxAlerts are not checked here, so their values pass to the filter as
     * set.
     */
    @Override
    public Validation<AlertResource> validation() {

        // Name and server must be non-empty, and both filters, which assemble reads, must be given.
        return new Validation<AlertResource>(this)
                .property("name")
                .value(m_name)
                .isNotEmpty().withDefaultMessage()
                .property("server")
                .value(m_server)
                .isNotEmpty().withDefaultMessage()
                .property("scanFilter")
                .value(m_scanFilter)
                .isNotNull().withDefaultMessage()
                .property("vulnFilter")
                .value(m_vulnFilter)
                .isNotNull().withDefaultMessage();
    }
}
