package com.belbeno.nexpose.nsc.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A site scan queued as POST /api/experimental/scans/{site} asks: the launch runs on the task executor, and its
 * refusal is logged as the other scan paths log it.
 */
class ScanServiceTest
{
	@Test
	void aQueuedScanLogsTheRefusalOfItsLaunch() throws Exception
	{
		List<LoggingEvent> errors = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				if (event.getLevel() == Level.ERROR)
					errors.add(event);
			}

			@Override
			public void close()
			{
			}

			@Override
			public boolean requiresLayout()
			{
				return false;
			}
		};
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("nexTaskExecutor", executor);
		context.refresh();
		SpringApplicationContextLocator.setApplicationContext(context);
		Logger.getLogger("com.belbeno.nsc").addAppender(appender);
		try
		{
			ScanService scans = new ScanService()
			{
				@Override
				public INexposeScanContext startNewScan(SiteID siteID, ScanType scanType) throws ScanServiceException
				{
					throw new ScanServiceException("Unable to start a scan of site " + siteID + ": the engine refused it.");
				}
			};
			scans.setSiteService(new SiteService()
			{
				@Override
				public Site getSite(SiteID siteID)
				{
					Site site = new Site();
					ScanConfig config = new ScanConfig();
					config.setID(new ScanConfigID(new SiloID("default"), 1));
					site.addScanConfig(config);
					return site;
				}
			});

			scans.queueScan(new SiteID(4));
			executor.shutdown();
			assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
			assertEquals(1, errors.size());
			assertEquals("Unable to start a scan of site 4: the engine refused it.", errors.get(0).getThrowableInformation().getThrowable().getCause().getMessage());
		}
		finally
		{
			Logger.getLogger("com.belbeno.nsc").removeAppender(appender);
			executor.shutdownNow();
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}

	/**
	 * A scan of chosen assets, none of which has a stored address, is refused instead of running over the whole site.
	 */
	@Test
	void aScanOfAssetsWithoutAddressesIsRefused()
	{
		ScanService scans = new ScanService()
		{
			@Override
			public INexposeScanContext startNewScanWithTemplate(SiteID siteID, ScanType scanType, ScanTargets targets, ScanTemplateID scanTemplateID,
				EngineID engineID)
			{
				return null;
			}
		};
		scans.setAssetRepository(new AssetRepository()
		{
			@Override
			public Asset getAsset(AssetID assetID)
			{
				return null;
			}
		});

		assertThrows(ScanServiceException.class, () -> scans.startNewScan(new SiteID(4), Set.of(new AssetID(5L)), null, ScanType.SCAN_TYPE_ADHOC));
	}
}
