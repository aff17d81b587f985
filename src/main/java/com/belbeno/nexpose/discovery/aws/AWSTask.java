package com.belbeno.nexpose.discovery.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.belbeno.editions.LicensedOption;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.nsc.asset.discovery.aws.AWSResultsIntegrator;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.discovery.DiscoveryPollFrequency;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.discovery.service.IDiscoveryTask;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.site.service.DelaySiteEvent;
import com.belbeno.nexpose.site.service.DynamicSiteEvent;
import com.belbeno.util.PropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

/**
 * Generic AWS EC2 discovery task.
 */
public class AWSTask implements IDiscoveryTask
{
	private final DiscoveryConfig m_discoveryConfig;
	private final AWSResultsIntegrator m_awsIntegrator;

	private AmazonEC2 m_ec2;
	/**
	 * Released after the first poll attempt ends, whether it committed or rolled back. Later
	 * countDown calls have no effect.
	 */
	private final CountDownLatch m_activated = new CountDownLatch(1);
	private final Cache<String, String> m_imageDescriptionCache;
	private final ContextLogHandler m_contextLogHandler;

	/**
	 * Cleared only when a poll commits. Until then the start time of the first client failure is
	 * kept, so the 24 hour limit counts from there.
	 */
	private boolean m_inRetryState = false;
	private long m_timeEnteredRetryState = 0L;

	// How long to try connecting to the AWS service before giving up.
	private static final long TIME_TO_RETRY = 24 * 60 * 60 * 1000;

	private static final int MIN_IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES = 1;
	private static final int DEFAULT_IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES = 60;
	private static final String IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES_PROPERTY = "com.belbeno.aws.image.description.cache.expire.minutes";

	// The minimum polling delay in minutes.
	private static final int MIN_INSTANCE_POLL_FREQUENCY_MINUTES = 2;
	private static final String INSTANCE_POLL_FREQUENCY_MINUTES_PROPERTY = "com.belbeno.aws.poll.frequency.minutes";

	// The maximum number of results requested per page.
	private static final int MAX_AWS_RESULTS = 500;

	private static final String AWS_PROXY_DOMAIN_PROPERTY = "com.belbeno.aws.proxy.domain";
	private static final String AWS_PROXY_HOST_PROPERTY = "com.belbeno.aws.proxy.host";
	private static final String AWS_PROXY_PORT_PROPERTY = "com.belbeno.aws.proxy.port";
	private static final String AWS_PROXY_USERNAME_PROPERTY = "com.belbeno.aws.proxy.username";
	private static final String AWS_PROXY_PASSWORD_PROPERTY = "com.belbeno.aws.proxy.password";
	private static final String AWS_PROXY_PROTOCOL_PROPERTY = "com.belbeno.aws.proxy.protocol";
	private static final String AWS_PROXY_WORKSTATION_PROPERTY = "com.belbeno.aws.proxy.workstation";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AWSTask.class);

	/**
	 * Constructor.
	 *
	 * @param discoveryConfig    the discovery configuration.
	 * @param awsIntegrator      AWSResultsIntegrator responsible for synchronizing the AWS asset
	 *                           hierarchy with the Nexpose asset hierarchy.
	 *
	 * @throws DiscoveryIntegratorException if the EC2 connection cannot be created.
	 */
	public AWSTask(DiscoveryConfig discoveryConfig,
	               AWSResultsIntegrator awsIntegrator)
		throws DiscoveryIntegratorException
	{
		m_discoveryConfig = discoveryConfig;
		m_awsIntegrator = awsIntegrator;

		// Read with a minimum of 1, an upper bound of Integer.MAX_VALUE and a default of 60
		// minutes.
		int cacheExpireMinutes = PropertyUtils.getInteger(IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES_PROPERTY, MIN_IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES, Integer.MAX_VALUE, DEFAULT_IMAGE_DESCRIPTION_CACHE_EXPIRE_MINUTES, null);
		m_imageDescriptionCache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpireMinutes, TimeUnit.MINUTES).build();
		// The integrator reads descriptions from this cache, so entries fetched per page here are
		// available when that page is integrated.
		m_awsIntegrator.setImageDescriptionCache(m_imageDescriptionCache);

		ConfigID configID = discoveryConfig.getConfigID();
		SiloID siloID = configID.getSiloID();

		m_contextLogHandler = new ContextLogHandler( new LogContext[] {
            SiloID.siloIDContext( siloID ),
            LogContext.context( "Discovery Config ID", configID ),
            DiscoveryConfig.discoveryConfigContext(discoveryConfig),
            LogContext.context( "Endpoint", discoveryConfig.getAddress() ) } );

		// The client is created eagerly, so a task only exists once an EC2 client has been built.
		establishConnection();
	}

	@Override
	public ConfigID call()
	{
		// A DiscoveryIntegratorException ends the task with an info log only. The config ID is
		// returned either way.
		try
		{
			integrate();
		}
		catch (DiscoveryIntegratorException ex)
		{
			m_contextLogHandler.info(LOGGER, "Stopping current AWS task {}", m_discoveryConfig.getName(), ex);
		}

		return m_discoveryConfig.getConfigID();
	}

	@Override
	public DiscoveryConfig getDiscoveryConfig()
	{
		return m_discoveryConfig;
	}

	@Override
	public void waitForActivation() throws InterruptedException
	{
		m_activated.await();
	}

	/**
	 * Continuously polls AWS and integrates the discovered instances until the thread is
	 * interrupted or a fatal error occurs. The task is marked as activated after each poll.
	 *
	 * @throws DiscoveryIntegratorException if the product is not licensed, authentication fails,
	 *                                      or AWS cannot be reached for too long.
	 */
	@Override
	public void integrate() throws DiscoveryIntegratorException
	{
		try
		{
			if(!SiloFeatureSet.getSiloFeatureSet(m_discoveryConfig.getConfigID().getSiloID()).isLicensedOption(
					LicensedOption.VIRTUALIZATION))
			{ throw new DiscoveryIntegratorException("The product is not licensed for Virtualization."); }

			// Continuously poll AWS
			while( true ) // There are a number of ways that we can leave this loop.
			{
				boolean commitTransaction = false;
				DiscoveryScan discoveryScan = null;
				TransactionStatus transactionStatus = null;
				String nextToken = null;

				// Holds the integrator for the whole fetch and transaction, so polls sharing this
				// integrator do not overlap. The sleep is outside the lock.
				synchronized (m_awsIntegrator)
				{
					try
					{
						// Step 1 - Get the address data
						HashSet<String> eniProcessed = new HashSet<>();


						// Addresses are fetched once per poll and reused for every instance page.
						DescribeAddressesResult describeAddressesResult = m_ec2.describeAddresses();

						do
						{
							// If the thread is interrupted,
							// roll back the transaction and stop.
							if (Thread.currentThread().isInterrupted())
								return;

							// Step 2 - Get the Instance Data
							DescribeInstancesResult describeInstancesResult = getPageOfAssets(nextToken);
							// A null token marks the last page and ends the do-while.
							nextToken = describeInstancesResult.getNextToken();

							// Start the transaction on the first page
							if (discoveryScan == null)
							{
								// The transaction begins only after the first page has been
								// fetched, so a failed first request leaves nothing to roll back.
								transactionStatus = m_awsIntegrator.beginTransaction();
								discoveryScan = m_awsIntegrator.newDiscoveryScan();

								// Load the Root Node
								m_awsIntegrator.createRootNode(discoveryScan, "AWS");
							}

							// The same eniProcessed set is passed for every page of this poll.
							Object[] integrationObjects = {describeInstancesResult, describeAddressesResult, eniProcessed };

							// Load the Nodes
							m_awsIntegrator.integrate(integrationObjects, discoveryScan);

							// Get the next page if there is more to get.
						} while (nextToken != null);


						// Correlate the Nodes
						if (discoveryScan != null)
						{
							m_awsIntegrator.correlate(discoveryScan);

							// Set only after every page and the correlation succeed; any exception
							// leaves it false and forces a rollback.
							commitTransaction = true;
						}
					}
					catch (AmazonServiceException ae)
					{
						// The transaction is rolled back below.

						m_contextLogHandler.warn(LOGGER, "Connection to AWS failed.", ae);

						// An authentication failure ends the task. Other service errors are
						// rethrown unchanged, and the sibling catch clauses do not handle them.
						if (ae.getErrorCode().equals("AuthFailure"))
						{

							throw new DiscoveryIntegratorException(ae);
						}

						throw ae;
					}
					catch (AmazonClientException ae)
					{
						// The transaction is rolled back below.

						// Start the recoverable failure time if this is the first occurrence
						m_contextLogHandler.warn(LOGGER, "Connection to AWS failed. Retrying.", ae);

						// If the task has been retrying for a set amount of time and this attempt did not connect, then give up.
						if (!m_inRetryState)
						{
							m_inRetryState = true;
							m_timeEnteredRetryState = System.currentTimeMillis();
						}
						else if ((System.currentTimeMillis() - m_timeEnteredRetryState) > TIME_TO_RETRY)
						{
							throw new DiscoveryIntegratorException("Cannot connect to the AWS service.");
						}
					}
					catch (Exception e)
					{
						m_contextLogHandler.error(LOGGER, "Failure occurred during AWS discovery task.", e);
						throw new DiscoveryIntegratorException(e);
					}
					finally
					{
						if (transactionStatus != null)
						{
							if (commitTransaction)
							{
								// Events are sent only after a successful commit. Both senders
								// swallow their errors, so they cannot replace the outcome of this
								// finally block.
								m_inRetryState = false;
								m_awsIntegrator.commitTransaction(transactionStatus);

								// Fire a dynamic site event.
								sendDynamicSiteEvent();

								// Fire an asset group event.
								sendAssetGroupEvent();
							}
							else
								m_awsIntegrator.rollbackTransaction(transactionStatus);
						}

						m_activated.countDown();
					}
				}

				try
				{
					// An interrupt during the wait ends the task normally.
					Thread.sleep(DiscoveryPollFrequency.getPollFrequency(
							INSTANCE_POLL_FREQUENCY_MINUTES_PROPERTY, MIN_INSTANCE_POLL_FREQUENCY_MINUTES, TimeUnit.MINUTES));
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
		}
		finally
		{
			// Runs on every exit, including the license failure. After this the instance has no
			// client to poll with.
			m_ec2.shutdown();
			m_ec2 = null;
		}
	}

	private DescribeInstancesResult getPageOfAssets( String nextToken )
	{
		long start = System.currentTimeMillis();

		// Pages are capped at 500 results and followed using the token.
		DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest()
				.withNextToken(nextToken)
				.withMaxResults(MAX_AWS_RESULTS);

		DescribeInstancesResult describeInstancesResult = m_ec2.describeInstances(describeInstancesRequest);

		m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Retrieved {} instances from AWS.").withDuration(start).toString(), describeInstancesResult.getReservations().size());

		cacheImageDescriptionFromImageID(describeInstancesResult.getReservations());

		return describeInstancesResult;
	}	
	
	@VisibleForTesting
	AmazonEC2 setClientConnection(ClientConfiguration clientConfiguration) {
		
		if(m_discoveryConfig.isUsePrivateIPAddress()){
			String arn = m_discoveryConfig.getAwsArn();
			String sessionName = m_discoveryConfig.getAwsSessionName(); 
			
			// Assume a role through STS only when both the ARN and the session name are non-empty.
			// Otherwise the client is built without explicit credentials.
			if(arn != null && !"".equals(arn) && sessionName != null && !"".equals(sessionName)) {
			String name = this.m_discoveryConfig.getName();
			
			m_contextLogHandler.debug(LOGGER, "{} : assuming role of [{}:{}]", name, arn, sessionName);
			
			AWSCredentialsProvider asscaProvider = new STSAssumeRoleSessionCredentialsProvider(arn, sessionName);
			
			return new AmazonEC2Client(asscaProvider, clientConfiguration);
			}
			return new AmazonEC2Client( clientConfiguration );
		}
						
		// This branch uses the configured user name and password as an access key pair.
		BasicAWSCredentials credentials = new BasicAWSCredentials(m_discoveryConfig.getUserName(),
                m_discoveryConfig.getCredentials().getPassword( ) );
		
		// Use the configured access key credentials.
		return new AmazonEC2Client( credentials, clientConfiguration );
	}
	
	private void establishConnection() throws DiscoveryIntegratorException
	{
		String proxyDomain = PropertyUtils.getString(AWS_PROXY_DOMAIN_PROPERTY, null, null);
		String proxyHost = PropertyUtils.getString(AWS_PROXY_HOST_PROPERTY, null, null);
		// Accepted range is 1 to 65535. The default of -1 means no proxy is used unless a port is
		// set.
		int proxyPort = PropertyUtils.getInteger(AWS_PROXY_PORT_PROPERTY, 1, 65535, -1, null);
		String proxyUsername = PropertyUtils.getString(AWS_PROXY_USERNAME_PROPERTY, null, null);
		String proxyPassword = PropertyUtils.getString(AWS_PROXY_PASSWORD_PROPERTY, null, null);
		String proxyProtocol = PropertyUtils.getString(AWS_PROXY_PROTOCOL_PROPERTY, null, null);
		String proxyWorkstation = PropertyUtils.getString(AWS_PROXY_WORKSTATION_PROPERTY, null, null);

		ClientConfiguration clientConfiguration = new ClientConfiguration();

		// All proxy settings are ignored unless both a host and a valid port are present.
		if (!Strings.isNullOrEmpty(proxyHost) && proxyPort > 0)
		{
			clientConfiguration.setProxyHost(proxyHost);
			clientConfiguration.setProxyPort(proxyPort);

			// Add the Instance Metadata Service to the list of Hosts that do not use the proxy.
			// If not set then the proxy will be used to access the local EC2 metadata, which will fail.
			clientConfiguration.setNonProxyHosts("169.254.169.254");

			if (!Strings.isNullOrEmpty(proxyDomain))
				clientConfiguration.setProxyDomain(proxyDomain);
			if (!Strings.isNullOrEmpty(proxyUsername))
				clientConfiguration.setProxyUsername(proxyUsername);
			if (!Strings.isNullOrEmpty(proxyPassword))
				clientConfiguration.setProxyPassword(proxyPassword);
			// Compared in lower case, so any casing of "http" selects HTTP. Any other value keeps
			// the client's default protocol.
			if (!Strings.isNullOrEmpty(proxyProtocol) && Protocol.HTTP.toString().equals(proxyProtocol.toLowerCase()))
				clientConfiguration.setProtocol(Protocol.HTTP);
			if (!Strings.isNullOrEmpty(proxyWorkstation))
				clientConfiguration.setProxyWorkstation(proxyWorkstation);

			m_contextLogHandler.info(LOGGER, "Using proxy {}:{} ({}) for AWS API.", proxyHost, proxyPort, clientConfiguration.getProtocol());
		}

		try
		{
			m_ec2 = setClientConnection(clientConfiguration);

			m_ec2.setEndpoint(m_discoveryConfig.getAddress());
		}
		catch (Throwable e)
		{
			m_contextLogHandler.error(LOGGER, "Could not create EC2 connection", e);

			m_ec2 = null;
			throw new DiscoveryIntegratorException(e);
		}
	}


	/**
	 * Cache assets image descriptions
	 * <p>
	 * Not all assets reported by AWS will have an Image Description Attribute.  We need to get the
	 * description, if it is not available, for the (instance) sources platform later on. It is costly
	 * to query AWS for this, so we are also caching this info for cases when we do have to make the
	 * query.
	 *
	 * @param reservations the reservations whose instances' image descriptions are cached.
	 */
	private void cacheImageDescriptionFromImageID(List<Reservation> reservations)
	{
		Set<String> imageIds = new HashSet<>();
		for (Reservation reservation : reservations)
		{
			for (Instance instance : reservation.getInstances())
			{
				// Only instances without a platform value need a description. Their image IDs are
				// collected in a set, so each image is requested once per page.
				if(Strings.isNullOrEmpty(instance.getPlatform()))
				{
					String imageId = instance.getImageId();

					if (Strings.isNullOrEmpty(imageId))
						continue;

					// An empty cached value counts as missing, so images that had no description
					// or name are requested again on later pages.
					if (Strings.isNullOrEmpty(m_imageDescriptionCache.getIfPresent(imageId)))
						imageIds.add(imageId);
				}
			}
		}

		long startTime = System.currentTimeMillis();
		int reportedImages = 0;
		if(!imageIds.isEmpty())
		{
			DescribeImagesRequest describeImagesRequest = new DescribeImagesRequest().withImageIds(imageIds);
			m_contextLogHandler.debug(LOGGER, "Requesting image description for {} images.", imageIds.size());
			try
			{
				DescribeImagesResult describeImagesResult = m_ec2.describeImages(describeImagesRequest);
				List<Image> images = describeImagesResult.getImages();

				if(!images.isEmpty())
				{
					reportedImages = images.size();
					for (Image image : images)
					{
						String imageId = image.getImageId();
						String description = image.getDescription();
						String name = image.getName();

						// The description is used first, then the name, and otherwise an empty
						// string.
						if (description != null)
							m_imageDescriptionCache.put(imageId, description);
						else if (name != null)
							m_imageDescriptionCache.put(imageId, name);
						else
							m_imageDescriptionCache.put(imageId, "");
					}
				}
			}
			catch (Exception e)
			{
				m_contextLogHandler.debug(LOGGER, "Error getting image description", (Object) e);
			}
			finally
			{
				m_contextLogHandler.debug(LOGGER, LogMessageBuilder.log("Retrieved description for {} images.").withDuration(startTime).toString(), reportedImages);
			}
		}
	}

	/**
	 * Queue a delayed DynamicSiteEvent for the silo of this discovery configuration.
	 */
	private void sendDynamicSiteEvent( )
	{
		try
		{
			SiloID siloID =  m_discoveryConfig.getConfigID().getSiloID();

			DynamicSiteEvent event = new DynamicSiteEvent(siloID);
			NexsharedAvoidUsingMeBeanProvider//
					.getSiteService()//
					.addSiteEvent(new DelaySiteEvent(event, 50));
		}
		catch (Exception e)
		{
			// Log and ignore error.
			m_contextLogHandler.error(LOGGER, "Unable to push a dynamic site event.", e);
		}
	}

	/**
	 * Notify the dynamic asset group framework that new assets have been added.
	 */
	private void sendAssetGroupEvent()
	{
		try
		{
			final SiloID siloID = m_discoveryConfig.getConfigID().getSiloID();

			// Asset groups that use any of these fields are told to update.
			List assetFields = new ArrayList<>();

			assetFields.add(BuiltInMetaData.VASSET_RESOURCE_POOL_PATH);
			assetFields.add(BuiltInMetaData.VASSET_CLUSTER);
			assetFields.add(BuiltInMetaData.VASSET_HOST_NAME);
			assetFields.add(BuiltInMetaData.VASSET_POWER_STATE);
			assetFields.add(BuiltInMetaData.VASSET_DATACENTER);

			Callable<Void> callable = () -> {
				// Retrieve asset group IDs that use one of the asset fields.
				Collection assetGroupIDs = NexsharedAvoidUsingMeBeanProvider//
						.getAssetGroupService()//
						.getAssetGroupIDs(assetFields, null);

				NexsharedAvoidUsingMeBeanProvider//
						.getAssetGroupUpdateManager()//
						.addAssetGroupEvent(//
								new DynamicAssetGroupEvent(siloID, assetGroupIDs, AssetCollectionEventType.UPDATE_DAG));

				return null;
			};

			// Runs in the admin context for this silo and blocks until the event has been queued.
			new AdminSiloTask("AWS task update asset groups", siloID, callable).runSynchronously();
		}
		catch (Throwable e)
		{
			// Log and ignore error.
			m_contextLogHandler.error(LOGGER, "Unable to push a dynamic asset groups event.", e);
		}
	}
}
