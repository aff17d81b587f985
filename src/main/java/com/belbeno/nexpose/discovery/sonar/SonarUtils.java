/*
 * Bridges site discovery settings and the sonar service by checking and translating search
 * criteria into sonar queries, finding an online sonar provider, and turning sonar DNS and host
 * data into asset assessments. The two validators differ in strictness, and toSonarSearchCriteria
 * reads values by index without checks, so it relies on criteria that have already passed one of
 * them. Reserved IPv4 ranges let DNS records be dropped before conversion. Every member is static,
 * and the provider registry and range set are built once at class load and shared by all callers.
 */
package com.belbeno.nexpose.discovery.sonar;

import com.google.common.net.InetAddresses;
import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.labs.sonar.api.v2.type.Host;
import com.belbeno.labs.sonar.api.v2.type.HttpServer;
import com.belbeno.labs.sonar.api.v2.type.Recog;
import com.belbeno.labs.sonar.api.v2.type.SimpleDate;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.types.Address;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.IPAddressRange;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.nex.domain.search.criteria.Criterion;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.IMetaData;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.service.api.IProviderRegistry;
import com.belbeno.service.api.IProviderService;
import com.belbeno.service.api.SPILookup;
import com.belbeno.service.sonar.api.ISonarSearchCriteria;
import com.belbeno.service.sonar.api.ISonarService;
import com.belbeno.service.sonar.common.SonarSearchCriteria;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SonarUtils {
	
	/**
	 * Resolved once at class load through SPILookup, and getOnlineSonarService searches its
	 * ISonarService providers.
	 */
	private static IProviderRegistry ms_providerRegistry = SPILookup.getService( IProviderRegistry.class );
	
	/**
	 * Confidence given to each OS and software fingerprint built from a recog match in
	 * convertToAssetAssessment(Host).
	 */
	private static final float SONAR_CERTAINTY = 0.6F;
	
	/**
	 * Source label for host names built from a Host's DNS records, while the single-record
	 * converter uses DiscoveryType.SONAR's name instead.
	 */
	private static final String DISCOVERED = "DISCOVERED";

	/**
	 * Inclusive start-to-end IPv4 ranges checked by isReservedIPAddress, filled in the static
	 * block and not changed afterwards.
	 */
	private static final Set<IPAddressRange> ms_reservedIPRanges;
	
	static {
		ms_reservedIPRanges = new HashSet<>();
		// Each range is inclusive at both ends and covers the unspecified, private, shared,
		// loopback, link-local, documentation, relay, benchmarking, multicast and reserved IPv4
		// blocks.
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "0.0.0.0" ), new IPAddress( "0.255.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "10.0.0.0" ), new IPAddress( "10.255.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "100.64.0.0" ), new IPAddress( "100.127.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "127.0.0.0" ), new IPAddress( "127.255.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "169.254.0.0" ), new IPAddress( "169.254.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "172.16.0.0" ), new IPAddress( "172.31.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "192.0.0.0" ), new IPAddress( "192.0.0.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "192.0.2.0" ), new IPAddress( "192.0.2.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "192.88.99.0" ), new IPAddress( "192.88.99.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "192.168.0.0" ), new IPAddress( "192.168.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "198.18.0.0" ), new IPAddress( "198.19.255.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "198.51.100.0" ), new IPAddress( "198.51.100.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "203.0.113.0" ), new IPAddress( "203.0.113.255" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "224.0.0.0" ), new IPAddress( "239.255.255.255" ) ) );
		// Stops one short of the broadcast address, which the next line adds as its own
		// one-address range.
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "240.0.0.0" ), new IPAddress( "255.255.255.254" ) ) );
		ms_reservedIPRanges.add( new IPAddressRange( new IPAddress( "255.255.255.255" ), new IPAddress( "255.255.255.255" ) ) );
	}	
	
	/**
	 * Build the sonar search criteria from site search criteria
	 */
	public static ISonarSearchCriteria toSonarSearchCriteria( SearchCriteria criteria ) {
		// Any operator other than exactly "AND", including null, yields an OR join.
		SonarSearchCriteria.SonarSearchCriteriaBuilder builder = SonarSearchCriteria.builder( 
			"AND".equals( criteria.getOperator() ) ? ISonarSearchCriteria.JOIN_TYPE.AND : ISonarSearchCriteria.JOIN_TYPE.OR
		);
		
		// Criteria without metadata are skipped, and only the three field names below are read.
		// Values are taken by index with no size or format check, so an empty list throws and a
		// non-numeric date throws NumberFormatException.
		for( Criterion criterion : criteria.getCriteria() ) {
			IMetaData metaData = criterion.getMetaData();
			if( null != metaData ) {
				if( "SEARCH_DOMAIN".equals( metaData.getFieldName() ) )
					builder.addSourceDomainCriteria( criterion.getValues().get( 0 ) );
				if( "IP_ADDRESS".equals( metaData.getFieldName() ) )
					builder.addIPCriteria( criterion.getValues().get( 0 ), criterion.getValues().size() > 1 ? criterion.getValues().get( 1 ) : criterion.getValues().get( 0 ) );
                                // The value is a day count, so "30" asks for records from the last
                                // 30 days.
                                if( "SONAR_SCAN_DATE".equals( metaData.getFieldName() ) )
					builder.addWithinTheLastDays( Integer.parseInt( criterion.getValues().get( 0 ) ) );                                         
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Domain and IP criteria may mix in any number here, as long as at least one is valid and no
	 * more than one date is given. For example, one domain with two dates fails on the date count,
	 * while one domain alone passes.
	 */
	public static boolean isValidSonarCriteria( SearchCriteria criteria ) {
		boolean areValuesValid = false;
	        int numDateCriteria = 0;

		if( Objects.isNull( criteria ) )
			return false;
		
		for( Criterion criterion : criteria.getCriteria() ) {
			IMetaData metaData = criterion.getMetaData();
			if( null != metaData ) {
				if( "SEARCH_DOMAIN".equals( metaData.getFieldName() ) )
					areValuesValid = true;
                                if( "SONAR_SCAN_DATE".equals( metaData.getFieldName() ) ){
					numDateCriteria++;
                                        areValuesValid = true;
                                }
				if( "IP_ADDRESS".equals( metaData.getFieldName() ) ) {
					// An IP criterion whose operator is neither IS nor IN_RANGE neither sets
					// validity nor fails the check.
					if( "IS".equals( criterion.getOperator().name() ) ) {
						// IS needs a first value that parses as an IPv4 or IPv6 literal, and any
						// other value fails the whole check at once.
						if( criterion.getValues().isEmpty() ) return false;
						String address = criterion.getValues().get( 0 );
						if( null != address && InetAddresses.isInetAddress( address ) )
							areValuesValid = true;
						else
							return false;
					} else if( "IN_RANGE".equals( criterion.getOperator().name() ) ) {
                                                // IN_RANGE needs at least two values, both address
                                                // literals, and the order of start and end is not
                                                // checked.
                                                if( criterion.getValues().size() <= 1 ) return false;
						String startAddress = criterion.getValues().get( 0 );
						String endAddress = criterion.getValues().get( 1 );
						if( null != startAddress && null != endAddress && InetAddresses.isInetAddress( startAddress ) && InetAddresses.isInetAddress( endAddress ) )
							areValuesValid = true;
						else
							return false;
					}
				}
			}
		}
                /*Make sure at most one date was set and at least one valid criterion was set*/
		return ( areValuesValid && numDateCriteria <= 1 );
	}
        /**
         * Ensure that the dynamic discovery query is valid
         * Exactly one search domain or one IP address range (with both start and end IP specified) is supported,
         * optionally combined with at most one date
         */
        public static boolean isValidDiscoveryQueryCriteria( SearchCriteria criteria ) {
                // Counts each kind of criterion so the final test can require exactly one domain
                // or exactly one IP range, never both.
                int numValidDomain = 0; 
                int numValidIP = 0;
                int numDateCriteria =0;
		if( Objects.isNull( criteria ) ) return false;
		
		for( Criterion criterion : criteria.getCriteria() ) {
			IMetaData metaData = criterion.getMetaData();
                        if( null != metaData ) {
				if( "SEARCH_DOMAIN".equals( metaData.getFieldName() ) )
					numValidDomain++;
                                if( "SONAR_SCAN_DATE".equals( metaData.getFieldName() ) )
                                        numDateCriteria++;                                        
                                if( "IP_ADDRESS".equals( metaData.getFieldName() ) ){
                                        // Values 0 and 1 are read as start and end whatever the
                                        // operator is, so the list must hold two entries.
                                        String startAddress = criterion.getValues().get( 0 );
					String endAddress = criterion.getValues().get( 1 );                                    
					if( InetAddresses.isInetAddress( startAddress ) &&
						InetAddresses.isInetAddress( endAddress ) )
						numValidIP++;
					else
						return false;                                    
                                }

                        }                        
                }
		// For example, a domain with one date passes, while a domain plus an IP range, two
		// domains, or neither kind fails.
		return ( ( numValidDomain == 1 && numValidIP == 0 || numValidIP == 1 && numValidDomain == 0 ) && numDateCriteria <= 1);
        }
	
	/**
	 * Returns the first provider in registry order whose state is ONLINE, or null when none is.
	 */
	public static ISonarService getOnlineSonarService() {
		List<ISonarService> sonarServices = ms_providerRegistry.getServices( ISonarService.class );
		for( ISonarService sonarService : sonarServices ) {
			if( IProviderService.State.ONLINE.equals( sonarService.getState() ) )
				return sonarService;
		}
		return null;
	}
	
	/**
	 * Builds a bare asset from one record, using its IP as the primary address and its domain as a
	 * host name, with no ports, fingerprints or times.
	 */
	public static AssetAssessment convertToAssetAssessment( DnsRecord dnsRecord ) {
		Asset asset = new Asset( new IPAddress( dnsRecord.getIpAddress() ) );
		asset.addHostName( new HostName( DiscoveryType.SONAR.name(), dnsRecord.getDomainName() ) );
		return new AssetAssessment( asset );
	}
	
	public static AssetAssessment convertToAssetAssessment( Host host ) {
		// Sets drop duplicates, so an IP or domain repeated across DNS records appears once.
		Collection<Address> addresses = new HashSet<>();
		Collection<HostName> hostNames = new HashSet<>();
		Collection<SimpleDate> dates = new HashSet<>();
		
		host.getDnsRecords().stream().forEach( dnsRecord -> {
			addresses.add( new Address( new IPAddress( dnsRecord.getIpAddress() ), null ) );
			hostNames.add( new HostName( DISCOVERED, dnsRecord.getDomainName() ) );
			dates.add( dnsRecord.getSourceDate() );
		} );
		
		// The primary address is an arbitrary member of the hash set, and it is removed so it is
		// not also listed as an alternate. With no DNS records the asset gets a null primary
		// address.
		Address parentAddress = addresses.isEmpty() ? null : addresses.stream().findFirst().get();
		Asset asset = new Asset( parentAddress == null ? null : parentAddress.getIP() );
		addresses.remove( parentAddress );
		asset.addAlternateAddresses( addresses );
		hostNames.stream().forEach( hostName -> asset.addHostName( hostName ) );
		
		host.getPorts().stream().forEach( port -> {
			// The protocol string must match a ProtocolType constant name exactly, or Enum.valueOf
			// throws IllegalArgumentException.
			asset.addEndpoint( new Endpoint( port.getPort(), Enum.valueOf( ProtocolType.class, port.getProtocol() ), null ) );
			dates.add( port.getSourceDate() );
		} );
		
		// Processed ports are recorded as TCP, and only those with recog data on their HTTP server
		// add OS or software fingerprints.
		host.getProcessedPorts().stream().forEach( port -> {
			asset.addEndpoint( new Endpoint( port.getPort(), ProtocolType.TCP, null ) );
			dates.add( port.getSourceDate() );
			
			HttpServer httpServer = port.getHttpServer();
			if( Objects.nonNull( httpServer ) && Objects.nonNull( httpServer.getRecog() ) ) {
				Recog.Os os = httpServer.getRecog().getOs();
				if( Objects.nonNull( os ) ) {
					asset.addOperatingSystem( new Fingerprint( SONAR_CERTAINTY, new OperatingSystem( os.getVendor(), os.getFamily(), os.getProduct(), null, null, null ) ) );
				}
				
				Recog.Service service = httpServer.getRecog().getService();
				if( Objects.nonNull( service ) ) {
					asset.addSoftware( new Fingerprint( SONAR_CERTAINTY, new Software( service.getVendor(), service.getFamily(), service.getProduct(), service.getVersion(), null ) ) );
				}
			}
		} );
		
		// Raw ports without a port number are skipped entirely, date included.
		host.getRawPorts().stream().forEach( port -> {
			if( null != port.getPort() ) {
				asset.addEndpoint( new Endpoint( port.getPort(), ProtocolType.TCP, null ) );
				dates.add( port.getSourceDate() );
			}
		} );
		
		// Each basic certificate becomes a File named by its SHA-1 fingerprint. Every detail of
		// each full certificate whose "sha1" detail matches is copied in as a string attribute.
		host.getBasicCertificates().stream().forEach( cert -> {
			File file = new File( cert.getSha1Fingerprint(), 0, 0L );
			host.getCertificates().stream()
				.filter( certificate -> cert.getSha1Fingerprint().equals( certificate.getDetails().get( "sha1" ) ) )
				.forEach( certificate -> certificate.getDetails().forEach( (key, value) -> {
					file.addAttribute( new Attribute( key, value.toString() ) );
				} ) );
			asset.addFile( file );
			dates.add( cert.getSourceDate() );
		} );
		
		// The assessment time is the latest date seen across DNS records, ports and certificates.
		// findFirst covers the one-date case, and get() needs at least one date.
		SimpleDate highWaterMark = dates.stream().findFirst().get();
		if( dates.size() > 1 ) {
			highWaterMark = dates.stream().max( (a, b) -> a.compareTo( b ) ).get();
		}
		
		// Start is the high-water mark and end is that value plus 1000, with the status set to
		// COMPLETE.
		return new AssetAssessment( asset )
			.setAssetAssessmentStartTime( highWaterMark.getTime() )
			.setAssetAssessmentEndTime( highWaterMark.getTime() + 1000L )
			.setStatus( AssetAssessmentStatus.COMPLETE );
	}
	
	public static final boolean isReservedIPAddress( IPAddress ipAddress ) {
		for( IPAddressRange reservedIPRange : ms_reservedIPRanges ) {
			if( reservedIPRange.contains( ipAddress ) )
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a new set of the records whose IP lies outside every reserved range. The input is
	 * only read, and records that are equal collapse to one.
	 */
	public static final Collection<DnsRecord> filterReservedDnsRecords( Collection<DnsRecord> dnsRecords ) {
		Collection<DnsRecord> allowableDnsRecords = new HashSet<>();
		for( DnsRecord dnsRecord : dnsRecords ) {
			if( !isReservedIPAddress( new IPAddress( dnsRecord.getIpAddress() ) ) )
                allowableDnsRecords.add( dnsRecord );
		}
		return allowableDnsRecords;
	}

}
