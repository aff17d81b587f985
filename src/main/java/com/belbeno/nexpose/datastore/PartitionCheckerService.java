package com.belbeno.nexpose.datastore;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.system.db.schema.PartitionChecker;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.site.SiteRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * A Spring Bean that allows running the PartitionChecker.fillRange() method.
 */
@Service
public class PartitionCheckerService
{
    /**
     * All three repositories are set through the setters below. checkPartition uses them without a
     * null check, so every setter must run first.
     */
    private AssetRepository m_assetRepository;
    private AssetGroupRepository m_assetGroupRepository;
    private SiteRepository m_siteRepository;

    /**
     * Sets the assetRepository field
     * @param assetRepository
     */
    public void setAssetRepository(AssetRepository assetRepository)
    {
        this.m_assetRepository = Objects.requireNonNull(assetRepository, "The assetRepository parameter cannot be null");
    }

    /**
     * Sets the assetGroupRepository field
     * @param assetGroupRepository
     */
    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository)
    {
        this.m_assetGroupRepository = Objects.requireNonNull(assetGroupRepository, "The assetGroupRepository parameter cannot be null");
    }

    /**
     * Sets the siteRepository field
     * @param siteRepository
     */
    public void setSiteRepository(SiteRepository siteRepository)
    {
        this.m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository parameter cannot be null");
    }

    /**
     * Runs the PartitionChecker.fillRange method for the asset, site and asset group history tables.
     *
     * @param startDate The date to start checking from. The earliest recorded date of a table is used instead
     *                  if it is later than startDate.
     * @param currentDate The date up to which partitions are filled.
     * @param siloID The silo to check for missing partitions.
     * @return The day-truncated start dates used for the asset, site and asset group history tables, in that
     *         order; an entry is null if no earliest date was found for that table.
     * @throws SQLException If a database error occurs.
     */
    public List<Date> checkPartition(Date startDate, Date currentDate, SiloID siloID) throws SQLException
    {
        Objects.requireNonNull(startDate, "The startDate parameter must be specified.");
        Objects.requireNonNull(currentDate, "The currentDate parameter must be specified.");
        Objects.requireNonNull(siloID, "The siloID parameter must be specified.");

        Date assetDate = null;
        Date assetGroupDate = null;
        Date siteDate = null;

        // One silo connection serves all three fills and is closed once they finish. If a fill
        // throws, the tables after it are skipped.
        try (Connection conn = DBManager.getSiloConnection(siloID))
        {
            PartitionChecker pc = new PartitionChecker(new SiloSchema(siloID), conn, Schema.PARTITIONED_TABLES);

            Date earliestDate = m_assetRepository.getEarliestAssetDate();
            if (earliestDate != null)
            {
                // Uses the later of the recorded earliest date and startDate. When both are equal,
                // startDate is kept, which is the same instant.
                earliestDate = earliestDate.after(startDate) ? earliestDate : startDate;
                // Zeroes hours through milliseconds in the default time zone, e.g. 14:35:10.250
                // becomes 00:00:00.000 of the same day.
                assetDate = DateUtils.truncate(earliestDate, Calendar.DAY_OF_MONTH);
                pc.fillRange("asset_history", assetDate, currentDate);
            }

            earliestDate = m_siteRepository.getEarliestCollectionDate();
            if (earliestDate != null)
            {
                earliestDate = earliestDate.after(startDate) ? earliestDate : startDate;
                siteDate = DateUtils.truncate(earliestDate, Calendar.DAY_OF_MONTH);
                pc.fillRange("site_history", siteDate, currentDate);
            }

            earliestDate = m_assetGroupRepository.getEarliestCollectionDate();
            if (earliestDate != null)
            {
                earliestDate = earliestDate.after(startDate) ? earliestDate : startDate;
                assetGroupDate = DateUtils.truncate(earliestDate, Calendar.DAY_OF_MONTH);
                pc.fillRange("asset_group_history", assetGroupDate, currentDate);
            }
        }
        // The order is asset, site, asset group, unlike the declaration order of the locals. The
        // list is fixed-size and may hold nulls.
        return Arrays.asList(assetDate, siteDate, assetGroupDate);
    }
}
