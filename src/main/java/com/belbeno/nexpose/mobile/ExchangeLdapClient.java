/*
 * Reads Exchange ActiveSync device entries from Active Directory over LDAP or LDAPS with a simple
 * bind and turns them into ActiveSyncDeviceInfo objects. The constructor opens one
 * InitialLdapContext; getActiveSyncDevices lists the directory's naming contexts, then runs a
 * paged subtree search in each and maps every result, dropping entries without a usable device id.
 * Setting the MOBILE_DEVICE_STUB system property replaces each search with devices read from a
 * JSON file. The context holds the paging request controls between searches, so calls on one
 * client must not overlap, and close() releases it.
 */
package com.belbeno.nexpose.mobile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeLdapClient implements AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeLdapClient.class);
	/**
	 * Entries requested per page; the server keeps returning a cookie while more remain.
	 */
	private static final int PAGE_SIZE = 1000;
	private InitialLdapContext m_ctx;
	/**
	 * Parses the form built by parseLdapDate; SimpleDateFormat is not thread-safe, another reason
	 * a client must be used by one thread at a time.
	 */
	final SimpleDateFormat m_ldapDateFormat = new SimpleDateFormat("yyyyMMddHHmmss z");
	
	/**
	 * Provide a simple command line testing tool
	 */
	public static void main(String[] argv){
		// Expects exactly four arguments; otherwise prints usage and exits with status 1.
		if (argv.length != 4){
			System.out.println("Usage: ExchangeLdapClient protocol hostname username password");
			System.out.println("Exmaple: ExchangeLdapClient ldap ad.corp.example corp\\\\exchangeadmin secret");
			System.exit(1);
		}
		
		String protocol = argv[0];
		String hostname = argv[1];
		String username = argv[2];
		String password = argv[3];
		
		Calendar inactiveDate = Calendar.getInstance();
		// Only devices whose whenChanged falls within the last 180 days are fetched.
		inactiveDate.add(Calendar.DAY_OF_YEAR, -180);  //180 days ago
		
		// try-with-resources closes the LDAP context even when the search throws.
		try (ExchangeLdapClient client = new ExchangeLdapClient(protocol, hostname, username, password)) {
			long start = System.currentTimeMillis();
			
			List<ActiveSyncDeviceInfo> devices = client.getActiveSyncDevices(inactiveDate.getTime());
			
			long elapsed = System.currentTimeMillis() - start;
			System.out.println("elapsed time: " + elapsed);
			System.out.println("found " + devices.size() + " devices");
			
			for (ActiveSyncDeviceInfo device : devices){
				System.out.println(device.getDn()+","+device.getDeviceId()+","+device.getUserAgent() + "," + device.getUserDisplayName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ExchangeLdapClient(String protocol, String hostname, String username, String password) throws NamingException {
		String connectString;
		boolean useSsl; 
		
		// Protocol is case-insensitive and fixes the port, 389 for LDAP and 636 for LDAPS;
		// anything else throws before any connection is attempted.
		if (protocol.equalsIgnoreCase("LDAP")){
			connectString = "ldap://" + hostname + ":389/";
			useSsl = false;
		} else if (protocol.equalsIgnoreCase("LDAPS")){
			connectString = "ldaps://" + hostname + ":636/";
			useSsl = true;
		} else {
			throw new IllegalArgumentException("Unsupported protocol: " + protocol);
		}

		try {
			Hashtable<String,String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, connectString);
			// Referrals returned by the server are followed automatically.
			env.put(Context.REFERRAL, "follow");
			
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, username);
			env.put(Context.SECURITY_CREDENTIALS, password);
			
			// LDAPS uses the provider's SSL sockets, while plain LDAP gets its sockets from the
			// named factory class instead.
			if (useSsl) {
				env.put(Context.SECURITY_PROTOCOL, "ssl");
			}
			else {
				env.put("java.naming.ldap.factory.socket", "com.belbeno.net.TimeoutSocketFactory");					
			}
			
			// Connects and binds here, so bad credentials surface as AuthenticationException from
			// the constructor.
			m_ctx = new InitialLdapContext(env, null);
		} catch (AuthenticationException ae) {
			throw ae;
		}
	}
	
	/**
	 * Gets the ActiveSync assets from AD
	 */
	public List<ActiveSyncDeviceInfo> getActiveSyncDevices(Date whenChangedAfter) throws NamingException {
		// Each naming context is searched in turn and results are concatenated without removing
		// duplicates.
		ArrayList<String> rootContexts = getRootContexts();

		ArrayList<ActiveSyncDeviceInfo> devices = new ArrayList<>();
		for(String searchRoot : rootContexts) {

			devices.addAll(getActiveSyncDevices(searchRoot, whenChangedAfter));
		}
		
		return devices;
	}

	private List<ActiveSyncDeviceInfo> getActiveSyncDevices(String searchBase, Date whenChangedAfter)	throws NamingException {
		//If this is set force assets from a stub file
		if (System.getProperty("MOBILE_DEVICE_STUB") != null){
			return getDevicesStubbed();
		}
		
		String searchQuery = null;
		// A null date searches all ActiveSync device objects; otherwise the date is formatted in
		// UTC as fourteen digits plus '.0Z', a generalized-time lower bound on whenChanged.
		if (whenChangedAfter == null){
			searchQuery = "(objectClass=msExchActiveSyncDevice)";
		} else {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateStr = fmt.format(whenChangedAfter) + ".0Z";  //LDAP generalized time suffix
			
			searchQuery = "(&(objectClass=msExchActiveSyncDevice)(whenChanged>="+dateStr+"))";
		}

		try {
			// Critical paged-results control, so a server without paging support rejects the
			// search; replacing the controls also drops any cookie left from an earlier search on
			// this context.
			m_ctx.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, true) });
		} catch (IOException e) {
			throw new RuntimeException("Unable to set page size control on LDAP connection", e);
		}
		
		byte[] nextPageCookie = null;
		int pageNumber = 0;
		List<ActiveSyncDeviceInfo> devices = new ArrayList<>();
		
		// Each pass re-issues the same search, and the context sends the current request controls,
		// whose cookie selects the next page.
		do {

			LOGGER.info("Performing ldap query with searchBase '{}' and query '{}', page {}", searchBase, searchQuery, pageNumber);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			NamingEnumeration<SearchResult> enumeration = m_ctx.search(searchBase, searchQuery, controls);

			while (enumeration.hasMoreElements()) {
				SearchResult result = enumeration.nextElement();
				ActiveSyncDeviceInfo info = createActiveSyncDeviceFromLdap(result);
				// Null means the mapper skipped the entry.
				if (info != null){
					devices.add(info);
				}
			}

			//Look if there are additional pages, if so store the cookie we'll need for the next pages
			Control[] controlsResponse = m_ctx.getResponseControls();
			// getCookie returns null once the server has no more entries, which ends the loop.
			if (controlsResponse != null) {
				for (int i = 0; i < controlsResponse.length; i++) {
					if (controlsResponse[i] instanceof PagedResultsResponseControl) {
						nextPageCookie = ((PagedResultsResponseControl)controlsResponse[i]).getCookie();
					}
				}
			} else {
				LOGGER.warn("No controls were sent from the server");
			}

			//setup the request controls so that the next search will fetch the next set of entries
			try {
				// Prepares the control for the next pass; after the last page it carries a null
				// cookie.
				m_ctx.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, nextPageCookie, true) });
			} catch (IOException e) {
				throw new RuntimeException("Unable to set page controls", e);
			}
			pageNumber++;

		} while (nextPageCookie != null);

		LOGGER.info("Finished ldap query with searchBase '{}' and query '{}'", searchBase, searchQuery);
		return devices;
	}

	private ActiveSyncDeviceInfo createActiveSyncDeviceFromLdap(SearchResult result) throws NamingException {
		Attributes attrs = result.getAttributes();
		ActiveSyncDeviceInfo info = new ActiveSyncDeviceInfo();
		
		// distinguishedName, whenCreated and whenChanged are read without null checks, so an entry
		// lacking any of them throws NullPointerException; only the first value of each attribute
		// is used.
		info.setDn(attrs.get("distinguishedName").get().toString());

		Attribute deviceIdAttr = attrs.get("msExchDeviceID");
		if (deviceIdAttr != null){
			final String deviceId = deviceIdAttr.get().toString();

			// An id of 'validate', or no id at all, returns null and the caller drops the entry.
			if ("validate".equals(deviceId)) {
				//this is a Validation id -- not something we're interested in
				return null;
			}

			info.setDeviceId(deviceId);
		} else {
			return null;
		}
		
		Attribute osAttr = attrs.get("msExchDeviceOS");
		if (osAttr != null){
			info.setOs(osAttr.get().toString());
		}
		
		Attribute typeAttr = attrs.get("msExchDeviceType");
		if (typeAttr != null){
			info.setType(typeAttr.get().toString());
		}
		
		Attribute modelAttr = attrs.get("msExchDeviceModel");
		if (modelAttr != null){
			info.setModel(modelAttr.get().toString());
		}
		
		Attribute userAgentAttr = attrs.get("msExchDeviceUserAgent");
		if (userAgentAttr != null){
			info.setUserAgent(userAgentAttr.get().toString());
		}

		Attribute displayNameAttr = attrs.get("msExchUserDisplayName");
		if (displayNameAttr != null){
			info.setUserDisplayName(displayNameAttr.get().toString());
		}
		
		Date firstSyncTime = parseLdapDate(attrs.get("whenCreated").get().toString());
		info.setFirstSyncDate(firstSyncTime);
		
		Date whenChanged = parseLdapDate(attrs.get("whenChanged").get().toString());
		info.setWhenChangedDate(whenChanged);
		return info;
	}

	private List<ActiveSyncDeviceInfo> getDevicesStubbed() {
		List<ActiveSyncDeviceInfo> devices = new ArrayList<>();
		// The property names a JSON file holding an array of string-to-string objects keyed by the
		// same attribute names as directory entries.
		File stubFile = new File(System.getProperty("MOBILE_DEVICE_STUB"));
		
		LOGGER.info("loading device from stub file: {}", System.getProperty("MOBILE_DEVICE_STUB"));
		
		ObjectMapper mapper = new ObjectMapper();
		List<Map<String,String>> data;
		try {
			data = mapper.readValue(stubFile, new TypeReference<List<Map<String,String>>>(){});
		} catch (Exception e) {
			LOGGER.error("Failed to load stub file", e);
			return devices;
		}
		
		for (Map<String,String> deviceAttrs : data){
			ActiveSyncDeviceInfo info = new ActiveSyncDeviceInfo();
			info.setDn(deviceAttrs.get("distinguishedName"));
			// Entries without a device id are skipped; unlike the directory path, an id of
			// 'validate' is kept.
			if (deviceAttrs.containsKey("msExchDeviceID")){
				info.setDeviceId(deviceAttrs.get("msExchDeviceID"));
			} else {
				continue;
			}
			
			if (deviceAttrs.containsKey("msExchDeviceOS")){
				info.setOs(deviceAttrs.get("msExchDeviceOS"));
			}
			
			if (deviceAttrs.containsKey("msExchDeviceType")){
				info.setType(deviceAttrs.get("msExchDeviceType"));
			}
			
			if (deviceAttrs.containsKey("msExchDeviceModel")){
				info.setModel(deviceAttrs.get("msExchDeviceModel"));
			}
			
			if (deviceAttrs.containsKey("msExchDeviceUserAgent")){
				info.setUserAgent(deviceAttrs.get("msExchDeviceUserAgent"));
			}
			
			if (deviceAttrs.containsKey("msExchUserDisplayName")){
				info.setUserDisplayName(deviceAttrs.get("msExchUserDisplayName"));
			}
			
			// whenCreated and whenChanged must be present, since a missing key passes null to
			// parseLdapDate and throws NullPointerException.
			Date firstSyncTime = parseLdapDate(deviceAttrs.get("whenCreated"));
			info.setFirstSyncDate(firstSyncTime);
			
			Date whenChanged = parseLdapDate(deviceAttrs.get("whenChanged"));
			info.setLastSyncTime(whenChanged);
			
			devices.add(info);
		}

		return devices;
	}
	
	/**
	 * Take the ldap form of the date (which looks like this: "yyyyMMddHHmmss.0Z")
	 * and parse it to a Date object
	 */
	private Date parseLdapDate(String date){
		// Turns a fourteen-digit value ending in '.0Z' into the same digits followed by ' UTC', so
		// the pattern's zone field reads it as UTC; any ParseException is rethrown unchecked.
		String codedLDAPDate = date.replace(".0Z", " UTC");
		try {
			return m_ldapDateFormat.parse(codedLDAPDate);
		} catch (ParseException e) {
			throw new RuntimeException("unexpected error parsing ldap date", e);
		}
	}
	
	@Override
	public void close() throws NamingException {
		// Releases the connection held since construction.
		m_ctx.close();
	}

    private ArrayList<String> getRootContexts() throws NamingException {
        ArrayList<String> roots = new ArrayList<>();

        // An empty name reads the root DSE, whose namingContexts attribute lists the directory
        // partitions.
        Attributes attrs = m_ctx.getAttributes("", new String[] { "namingContexts" });
        NamingEnumeration<?> namingContexts = attrs.get("namingContexts").getAll();
        while (namingContexts.hasMore()) {
            String next = (String) namingContexts.next();
            // Configuration and DNS zone partitions are skipped, and every remaining partition
            // becomes a search root.
            if (next.contains("CN=Configuration,") || next.contains("DC=DomainDnsZones") || next.contains("DC=ForestDnsZones")){
	            continue;
            }

            roots.add(next);
        }

        return roots;
    }
}
