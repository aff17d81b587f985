/*
 * Runs Exchange PowerShell scripts on a remote Windows host through a WinRM client and turns their
 * JSON output into mailbox and ActiveSync device objects. Each script is loaded from a classpath
 * resource and filled with ${...} variables for the credentials, endpoint URL and session
 * arguments. It is then encoded as UTF-16LE Base64 for powershell -encodedCommand. The mailbox
 * list from getMailboxes is what getActiveSyncDevices takes as input; that method queries devices
 * in batches of ten mailboxes and maps each record through convertToActiveSyncDevice. The two
 * validate methods check the PowerShell version and Exchange reachability on their own.
 */
package com.belbeno.nexpose.mobile;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.belbeno.net.winrm.WinRMClient;
import com.belbeno.net.winrm.WinRMRemoteExecutionResultHandler;
import com.belbeno.net.winrm.exception.WinRMException;
import com.belbeno.nexpose.mobile.callback.MobileDeviceDto;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangePowerShellClient
{
    /**
     * Shared executor for every remote call; each call creates its own result handler, so output
     * from one script never mixes with another.
     */
    protected WinRMClient winrmClient;
    private String hostname;
    private String username;
    private String password;

    /**
     * Set once in the constructor by a case-insensitive host comparison; it chooses the endpoint
     * URL and the authentication arguments in generativeScriptVariables.
     */
    private boolean isOffice365;
    /**
     * Parses month/day/year with 24-hour time, and reads the values as UTC rather than in the
     * local zone.
     */
    private SimpleDateFormat dateFormat;

    protected final static Logger LOGGER = LoggerFactory.getLogger(ExchangePowerShellClient.class);
    /**
     * Mailboxes per device script; for example, 25 mailboxes run three scripts with 10, 10 and 5
     * mailboxes.
     */
    private final static int MAILBOXES_PER_BATCH = 10;
    private final static String POWERSHELL_UNLIMITED = "Unlimited";

    public ExchangePowerShellClient(WinRMClient winrmClient, String hostname, String username, String password) throws WinRMException
    {
        this.winrmClient = winrmClient;
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        String office365Host = "outlook.office365.com";
        this.isOffice365 = hostname.equalsIgnoreCase(office365Host);
        this.dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds a new mutable map on each call, so callers can add their own keys without affecting
     * other scripts. The Office 365 host gets the fixed liveid URL with Basic auth and
     * redirection; any other host gets plain HTTP to /PowerShell/ on that host with Kerberos.
     */
    protected Map<String, String> generativeScriptVariables()
    {
        Map<String, String> map  = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        if (isOffice365){
            map.put("url", "https://outlook.office365.com/powershell-liveid/");
            map.put("sessionArgs", "-Authentication Basic -AllowRedirection");
        } else {
            map.put("url", "http://" + hostname + "/PowerShell/");
            map.put("sessionArgs", "-Authentication Kerberos");
        }
        return map;
    }

    protected String minifyPowershellScript(String command)
    {
        // strip out the comments that are on their own line, to reduce the command size
        return command.replaceAll("(?m)^\\s*#.*\\n", "");
    }

    public List<MobileMailboxDto> getMailboxes() throws IOException, WinRMException
    {
        return getMailboxes(-1); // retrieve all
    }

    public List<MobileMailboxDto> getMailboxes(int resultSize) throws IOException, WinRMException
    {
        // Any value of zero or less means no limit; for example, 10 gives "10" and -1 gives
        // "Unlimited".
        String resultSizeText = resultSize > 0 ? Integer.toString(resultSize) : POWERSHELL_UNLIMITED;
        String command = createEncodedPowershellCommand(getMailboxesCommand(resultSizeText));
        WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();

        LOGGER.info("Retrieving mailboxes for powershell connection to {}@{}", username, hostname);
        // The exit code is only logged, and the output is parsed whatever it is.
        int exitCode = winrmClient.execute(command, 120, TimeUnit.MINUTES, handler);
        LOGGER.debug("WinRM exit code: " + exitCode);

        // Lets raw control characters inside JSON strings parse instead of failing.
        ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

        StringBuilder buffer = handler.getStdOutBuffer();
        // The JSON array starts at the first "[" that begins a line. If there is none, indexOf
        // gives -1 and substring throws StringIndexOutOfBoundsException.
        int jsonJunk = buffer.indexOf("\n["); // there is non-json text at the beginning
        // Removes every CR and LF, including the leading newline kept by substring, so values
        // split across lines join back together.
        String json = buffer.substring(jsonJunk).replaceAll("(?:\\n|\\r)", "");
        List<MobileMailboxDto> mailboxes = mapper.readValue(json, new TypeReference<List<MobileMailboxDto>>() {});

        LOGGER.info("Found {} mailboxes for powershell connection to {}@{}", mailboxes.size(), username, hostname);
        return mailboxes;
    }

    /**
     * Lists.partition gives consecutive sublists of up to ten, and each sublist runs its own
     * remote script. Results are added in batch order, and an empty input runs no script and
     * returns an empty list.
     */
    public List<ActiveSyncDeviceInfo> getActiveSyncDevices(List<MobileMailboxDto> mailboxes) throws IOException, WinRMException
    {
        List<ActiveSyncDeviceInfo> devices = new ArrayList<>();
        List<List<MobileMailboxDto>> parts = Lists.partition(mailboxes, MAILBOXES_PER_BATCH);
        for (List<MobileMailboxDto> part : parts) {
            devices.addAll(getActiveSyncDevicesForMailboxes(part));
        }
        LOGGER.info("retrieved {} devices for powershell connection to {}@{}", devices.size(), username, hostname);
        return devices;
    }

    private List<ActiveSyncDeviceInfo> getActiveSyncDevicesForMailboxes(List<MobileMailboxDto> mailboxes) throws IOException, WinRMException
    {
        List<ActiveSyncDeviceInfo> devices = new ArrayList<>();

        // create a map with the emails as keys, to avoid a n^2 loop later
        Map<String, String> emailToIdentity = new HashMap<>();
        // If two mailboxes share an email, the later one's identity wins.
        for (MobileMailboxDto mailbox : mailboxes) {
            emailToIdentity.put(mailbox.getEmail(), mailbox.getIdentity());
        }

        ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
        String command = createEncodedPowershellCommand(getDevicesForMailboxesCommand(mailboxes));
        int exitCode = winrmClient.execute(command, 120, TimeUnit.MINUTES, handler);
        LOGGER.debug("exit code2: " + exitCode);
        LOGGER.debug("STDOUT: " + handler.getStdOutBuffer());
        LOGGER.debug("STDERR: " + handler.getStdErrBuffer());
        StringBuilder buffer = handler.getStdOutBuffer();
        int jsonJunk = buffer.indexOf("\n["); // there is non-json text at the beginning
        String json = buffer.substring(jsonJunk).replaceAll("(?:\\n|\\r)", "");
        List<MobileDeviceDto> mobileDevices = mapper.readValue(json, new TypeReference<List<MobileDeviceDto>>() {});

        for (MobileDeviceDto mobileDeviceDto : mobileDevices) {
            // the display name is taken from the identity of the owner's mailbox, empty if unknown
            String userDisplayName = emailToIdentity.get(mobileDeviceDto.getOwnerEmail());
            // An owner email not found in this batch gives a null identity, which becomes an empty
            // display name.
            mobileDeviceDto.setUserDisplayName(getUserDisplayNameFromIdentity(userDisplayName));

            ActiveSyncDeviceInfo info = this.convertToActiveSyncDevice(mobileDeviceDto);
            // A null result marks a placeholder "validate" record, which is left out.
            if (info != null) {
                devices.add(info);
            }
        }
        return devices;
    }

    private String getMailboxesCommand(String resultSize) throws IOException
    {
        // The template is read as UTF-8 and minified, then StrSubstitutor replaces each ${name}
        // placeholder with the map value of the same key.
        String scriptTemplate = minifyPowershellScript(IOUtils.toString(ExchangePowerShellClient.class.getClassLoader().getResourceAsStream("com/belbeno/nexpose/mobile/getMobileMailboxes.ps1"), "UTF-8"));
        Map<String, String> map = generativeScriptVariables();
        map.put("resultsize", resultSize);
        StrSubstitutor sub = new StrSubstitutor(map);
        String scriptText = sub.replace(scriptTemplate);
        // log the template only, the substituted script contains the credentials
        LOGGER.debug("using script: \n{}", scriptTemplate);
        return scriptText;
    }

    private String getDevicesForMailboxesCommand(List<MobileMailboxDto> mailboxes) throws IOException
    {
        String scriptTemplate = minifyPowershellScript(IOUtils.toString(ExchangePowerShellClient.class.getClassLoader().getResourceAsStream("com/belbeno/nexpose/mobile/getMobileDevicesForMailboxes.ps1"), "UTF-8"));
        Map<String, String> map = generativeScriptVariables();
        StrSubstitutor sub = new StrSubstitutor(map);
        String mailboxesString = "";
        for (MobileMailboxDto dto : mailboxes) {
            // Each mailbox becomes a PowerShell hashtable literal such as @{"a"='alias';
            // "e"='mail'}.
            String entry = "@{\"a\"=" + toPowershellStringLiteral(dto.getAlias()) + "; \"e\"=" + toPowershellStringLiteral(dto.getEmail()) + "}";
            // Adds commas only between entries, so two mailboxes give "@{...},@{...}", and an
            // empty batch gives an empty string.
            mailboxesString += mailboxesString.isEmpty() ? entry : "," + entry;
        }
        map.put("mailboxes", mailboxesString);
        String scriptText = sub.replace(scriptTemplate);
        // log the template only, the substituted script contains the credentials
        LOGGER.debug("using script: \n{}", scriptTemplate);
        return scriptText;
    }

    private static String toPowershellStringLiteral(String value)
    {
        // single-quoted strings are not expanded by PowerShell; quote characters are doubled
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Returns the last slash-separated segment, so "a/b/c" gives "c". An identity without a slash
     * comes back whole, and null gives an empty string.
     */
    private String getUserDisplayNameFromIdentity(String identity)
    {
        if (identity == null) {
            return "";
        }
        String[] identityParts = identity.split("/");
        return identityParts[identityParts.length-1];
    }

    protected ActiveSyncDeviceInfo convertToActiveSyncDevice(MobileDeviceDto dto)
    {
        ActiveSyncDeviceInfo info = new ActiveSyncDeviceInfo();
        // Returns null before any field is copied; the device-batch caller drops such records.
        if ("validate".equals(dto.getDeviceId())) {
            return null;
        }
        info.setDeviceId(dto.getDeviceId());
        info.setDn(dto.getDistinguishedName());
        info.setUserAgent(dto.getDeviceUserAgent());
        info.setUserDisplayName(dto.getUserDisplayName());
        info.setType(dto.getDeviceType());
        info.setModel(dto.getDeviceModel());
        info.setOs(dto.getDeviceOS());
        // Missing or unparseable dates become null rather than stopping the conversion.
        info.setFirstSyncDate(convertPowerShellDate(dto.getWhenCreatedUTC()));
        info.setLastSyncTime(convertPowerShellDate(dto.getLastSuccessSync()));
        info.setOwnerEmail(dto.getOwnerEmail());
        return info;
    }

    protected String createEncodedPowershellCommand(String command)
    {
        String encodedCommand;
        try {
            // PowerShell encodes in Base64
            encodedCommand = new String(Base64.encodeBase64(command.getBytes("UTF-16LE"), false), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // should never happen
            throw new RuntimeException("Unabled to encode powershell command", e);
        }
        String encodedArg = "powershell -encodedCommand " + encodedCommand;
        // some Windows installations only support 8k commands, so send a warning if we are generating something that massive
        if (encodedArg.length() > 8191) {
            LOGGER.warn("resulting powershell command is likely too large to execute via WinRM");
        }
        return encodedArg;
    }

    protected Date convertPowerShellDate(String powershellDate)
    {
        // Null or empty input returns null without trying to parse.
        if (StringUtils.isEmpty(powershellDate)) {
            return null;
        }
        try {
            return dateFormat.parse(powershellDate);
        } catch (ParseException e) {
            LOGGER.warn("unable to parse date: " + powershellDate);
            return null;
        }
    }

    // verify we can connect to exchange and run the powershell command using winrm
    public boolean validateWinrmPowershell() throws WinRMException
    {
        int timeOutMinutes = 1;
        // Runs a one-line expression that prints the major PowerShell version. The trimmed output
        // must parse as an integer, or Integer.parseInt throws NumberFormatException.
        String command = createEncodedPowershellCommand("$PSVersionTable.PSVersion.Major");
        WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
        int resultCode = winrmClient.execute(command, timeOutMinutes, TimeUnit.MINUTES, handler);
        if (resultCode != 0) {
            LOGGER.error("non zero resultCode when running powershell to validate version");
            return false; // invalid port or host, or something else darn
        }
        String output = handler.getStdOutBuffer().toString();
        LOGGER.info("result of command to get powershell version: " + output);
        // Passes for major version 2 or higher, so output "5" returns true and "1" returns false.
        return Integer.parseInt(output.trim()) >= 2;
    }

    // verify a wide range of requirements needed to interact with the exchange server from powershell
    public boolean validateExchangeConnectivity() throws WinRMException
    {
        String scriptTemplate;
        try {
            // The template is used as read, without the comment stripping the other scripts get; a
            // read failure is rethrown unchecked.
            scriptTemplate = IOUtils.toString(ExchangePowerShellClient.class.getClassLoader().getResourceAsStream("com/belbeno/nexpose/mobile/validateExchangeConnectivity.ps1"), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<String, String> map = generativeScriptVariables();
        StrSubstitutor sub = new StrSubstitutor(map);
        String scriptText = sub.replace(scriptTemplate);

        // A longer timeout than the version check, since this script connects to Exchange.
        int timeOutMinutes = 5;

        WinRMRemoteExecutionResultHandler handler = new WinRMRemoteExecutionResultHandler();
        String command = createEncodedPowershellCommand(scriptText);
        int resultCode = winrmClient.execute(command, timeOutMinutes, TimeUnit.MINUTES, handler);

        String output = handler.getStdOutBuffer().toString();
        LOGGER.info("result of command to get validate exchange connectivity: " + output);
        // Exit code 401 is logged as a host or credential failure and 402 as a mailbox retrieval
        // failure. Any other non-zero code also returns false, with a generic message.
        if (resultCode == 401) {
            LOGGER.error("unable to connect to exchange server, invalid host or credentials");
            return false;
        } else if (resultCode == 402) {
            LOGGER.error("failed to retrieve mailboxes from exchange server, possible permission issue");
            return false;
        } else if (resultCode != 0) {
            LOGGER.error("non zero resultCode when running powershell to validate exchange connectivity");
            return false;
        }
        return true;
    }

}
