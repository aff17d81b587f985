package com.belbeno.nex.nsc.integrator;

import com.belbeno.ingestor.Ingestable;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.context.AssetCollectorContext.Property;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.CorrelationAttributes;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.asset.correlation.Correlation;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports assets from a third party into a site: each is correlated with the stored assets of the site,
 * then stored as a new asset of the site (with an empty synopsis) or recorded as seen again on the asset that it is.
 * The operating system found, when there is one, becomes the asset's.
 */
public class AssetImportService extends DatabaseRepository<AssetImportService>
{
	private static final Logger LOGGER = Logger.getLogger(AssetImportService.class.getName());

	private AssetCorrelationService m_correlationService;

	@Override
	protected AssetImportService self()
	{
		return this;
	}

	public AssetImportService setAssetCorrelationService(AssetCorrelationService correlationService)
	{
		m_correlationService = correlationService;
		return this;
	}

	/**
	 * Imports one asset into the site.
	 *
	 * @param crawlTime When the source saw the asset.
	 * @param sourceURI Where the asset came from.
	 */
	public Integration importAsset(SiteID siteID, Asset asset, Instant crawlTime, String sourceURI) throws IntegrationException
	{
		return importAsset(siteID, new CorrelationAttributes(asset), asset, crawlTime, sourceURI);
	}

	/**
	 * Imports the assets into the site. An asset that fails to import is logged and left out.
	 *
	 * @param context The properties that the collector gathered: the host name is stored only when collected.
	 * @return The integrations of the assets that were imported.
	 */
	public List<Integration> importAssets(SiteID siteID, Collection<Ingestable<Asset>> assets, AssetCollectorContext context)
	{
		List<Integration> integrations = new ArrayList<>();
		Instant now = Instant.now();
		for (Ingestable<Asset> ingestable : assets)
		{
			Asset asset = ingestable.getObject();
			CorrelationAttributes attributes = new CorrelationAttributes(asset);
			if (!context.collects(Property.HOST_NAME))
				attributes = new CorrelationAttributes(null, attributes.getIP(), attributes.getMAC(), null, attributes.getUniqueIDs(), null);
			try
			{
				integrations.add(importAsset(siteID, attributes, asset, now,
					ingestable.getOrigin() == null ? null : String.valueOf(ingestable.getOrigin())));
			}
			catch (IntegrationException e)
			{
				LOGGER.log(Level.WARNING, "Failed to import an asset into site " + siteID.getID() + ".", e);
			}
		}
		return integrations;
	}

	private Integration importAsset(SiteID siteID, CorrelationAttributes attributes, Asset asset, Instant crawlTime, String sourceURI)
		throws IntegrationException
	{
		try
		{
			Correlation correlation = m_correlationService.correlate(asset, siteID);
			Parameters parameters = Parameters.params()
				.set("siteID", siteID.getID())
				.set("crawlTime", new Timestamp((crawlTime == null ? Instant.now() : crawlTime).toEpochMilli()))
				.set("sourceURI", sourceURI);
			AssetID assetID;
			if (correlation.isNewAsset())
			{
				assetID = new AssetID(m_queryExecutor.getLong(getSQL("q_createImportedAsset"), parameters
					.set("ipAddress", attributes.getIP() == null ? null : attributes.getIP().toString())
					.set("macAddress", attributes.getMAC() == null ? null : attributes.getMAC().colonNotation())
					.set("hostName", attributes.getHostName() == null ? null : attributes.getHostName().getName())));
			}
			else
			{
				assetID = correlation.getAsset().getID();
				m_queryExecutor.update(getSQL("q_updateImportedAsset"), parameters.set("assetID", assetID.getID()));
			}
			OperatingSystem os = asset.getOperatingSystem();
			if (os != null)
				m_queryExecutor.update(getSQL("q_setAssetOperatingSystem"), Parameters.params().set("assetID", assetID.getID())
					.set("osID", m_queryExecutor.getLong(getSQL("q_createOperatingSystem"), Parameters.params()
						.set("vendor", os.getVendor()).set("family", os.getFamily()).set("product", os.getProduct())
						.set("version", os.getVersion()).set("architecture", os.getArchitecture()).set("type", os.getType()))));
			return new Integration(assetID, correlation);
		}
		catch (RuntimeException e)
		{
			throw new IntegrationException("Failed to import the asset into site " + siteID.getID() + ".", e);
		}
	}
}
