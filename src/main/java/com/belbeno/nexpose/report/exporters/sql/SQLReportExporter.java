package com.belbeno.nexpose.report.exporters.sql;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.db.postgres.PostgresSQLState;
import com.belbeno.db.postgres.PostgresTranslatedException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.custom.ReportingDataModelBuilder;
import com.belbeno.nexpose.sql.IResultSetWriter;
import com.belbeno.nexpose.sql.ResultSetCSVWriter;
import com.belbeno.nexpose.sql.ResultSetSummary;
import com.belbeno.nexpose.sql.ResultSetSummaryWriter;
import com.belbeno.nexpose.sql.VoidResultSetWriter;
import com.belbeno.util.PropertyUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * An instance of {@link ReportExporter} that executes a SQL script to create a report.
 *
 */
public class SQLReportExporter extends ReportExporter {
	/**
	 * The fetch size is read from this property, with bounds of 0 to 10000 and a default of 100.
	 * Under JDBC a fetch size of 0 leaves the batch size to the driver.
	 */
	private static final String SQL_EXPORT_BATCH_SIZE_PROPERTY_NAME = "com.belbeno.sql.export.batch.size";

	private static final int SQL_EXPORT_MINIMUM_BATCH_SIZE = 0;
	private static final int SQL_EXPORT_MAXIMUM_BATCH_SIZE = 10000;

	private static final int SQL_EXPORT_DEFAULT_BATCH_SIZE = 100;


    /**
     * Executes the SQL query associated with the specified report and returns a summary of the data set.
     *
     * @param config
     * 		The configuration of the <code>SQL</code> report for which a preview is being generated; May not be
     * 		<code>null</code>.
     * @param maxRows
     * 		The maximum number of rows to process.
     *
     * @return
     * 		A summary of the <code>SQL</code> query results.
     *
     * @throws ReportException
     * 		Thrown if an error occurs generating the report.
     */
    public ResultSetSummary preview(ReportConfig config, int maxRows) throws ReportException {
		// The summary is read before the writer is closed on leaving this block. The instance id
		// is the owner plus the current millisecond time.
		try (ResultSetSummaryWriter writer = new ResultSetSummaryWriter()) {
			export(
					config,
					config.getOwnerName() + "_" + new Date().getTime(),
					writer,
					maxRows
			);

			return writer.getResultSetSummary();
		}
	}


    /**
     * Validates a SQL report by running an EXPLAIN of its query against the reporting data model of the associated
     * version.
     *
	 * @param query
	 * 		The query to be validated; May not be <code>null</code> or empty.
	 * @param version
	 * 		The desired version of the reporting data model; May not be <code>null</code>.
	 *
     * @throws ReportException
     * 		Thrown if an error was found in the query.
     */
    public void validate(String query, ReportingDataModelVersion version) throws ReportException {
		// Newlines are replaced so a multi-line query logs on one line.
		LoggerConstants.DEFAULT_LOGGER.info("Validating query '{}' against data model version {}.", query.replaceAll("\\n", " "), version);

		// nanoTime makes the key differ between successive validations.
		String validationKey = "validation_" + System.nanoTime();
		String explain = "EXPLAIN ";

		try {
			ReportConfig config = new ReportConfig();
			config.setName(validationKey);
			config.setID(new ReportConfigID(SiloID.DEFAULT_SILO_ID, Integer.MAX_VALUE));
			// EXPLAIN makes PostgreSQL plan the query without running it, so validation returns no
			// user rows.
			config.addFilter("query", explain + query);
			config.addFilter("version", version.toString());

			// A maxRows of 0 means no row limit. The void writer discards the plan output.
			export(config, validationKey, new VoidResultSetWriter(), 0);
		} catch (ReportException exception) {
			Throwable cause = exception.getCause();

			if (cause != null) {
				LoggerConstants.DEFAULT_LOGGER.error(cause.getMessage(), cause);
			}

			/*
			 * If the occurring exception is a <code>PostgresTranslatedException</code> then update the error position
			 * and re-throw.
			 */
			if (cause instanceof PostgresTranslatedException) {
				PostgresTranslatedException ptex = (PostgresTranslatedException) cause;

				// PostgreSQL reports error positions from the start of the text sent, which
				// includes the 8-character "EXPLAIN " prefix. Position 20 therefore becomes 12 in
				// the user's query.
				ptex.setErrorPosition(ptex.getErrorPosition() - explain.length());
			}

			// The original ReportException is rethrown after its cause has been adjusted in place.
			throw exception;
		}
	}


    @Override
    public void export(ILegacyReportCreationContext context) throws IOException, ReportException {
        // The writer is closed before the file stream, so buffered CSV output reaches the file
        // first.
        try (FileOutputStream fos = new FileOutputStream(getOuputFile(context))) {

			try (ResultSetCSVWriter writer = new ResultSetCSVWriter(fos)) {
				// Integer.MAX_VALUE is positive, so limitRows is still set to true for full
				// exports.
				export(
						context.getReportConfig(),
						Integer.toString((Integer) context.getGeneratedReportID().getID()),
						writer,
						Integer.MAX_VALUE
				);
			}
        }
    }

    /**
     * <p>
     *     It is the caller's responsibility to close the specified <code>IResultSetWriter</code>.
     * </p>
     */
	private void export(
			final ReportConfig         config,
			final String               reportInstanceId,
			final IResultSetWriter     writer,
			      int                  maxRows
	) throws ReportException
	{
		/*
		 * Check for correct state.
		 */
		Objects.requireNonNull(  config,           "The report configuration must not be null." );
		Objects.requireNonNull(  reportInstanceId, "The report instance identifier must not be null." );
		IContentServiceRegistry contentRegistry = ContentServiceRegistryFactory.get(IContentServiceRegistry.class);

		String query = config.getFilterValue("query");
		// This check and the version checks run before the try block, so their exceptions are not
		// wrapped in a ReportException.
		if ( query == null ) throw new IllegalArgumentException("At least one, and only one, query filter must be provided.");

		/*
		 * Validate the version type.
		 */
		String versionString = config.getFilterValue("version");
		if (null == versionString)throw new IllegalArgumentException("At least one, and only one, reporting data model must be provided.");

		final ReportingDataModelVersion version = ReportingDataModelVersion.fromString(versionString);

		// Version 1.0.0 is rejected before any database connection is opened.
		if ( version.equals(ReportingDataModelVersion.V1_0_0) ) {
			throw new ReportException(
					"The SQL Report Exporter does not support version 1.0.0 of the reporting data model."
			);
		}

		try
		{
			// The data source is chosen by the silo in the config's ID. Validation always uses the
			// default silo.
			DataSource          dataSource = DBManager.getSiloDataSource(config.getID().getSiloID());

			try (final Connection c = dataSource.getConnection())
			{
				/*
				 * Determine whether the number of rows is limited.
				 */
				boolean limitRows = ((maxRows > 0)? true : false);


				// Build the reporting data model.
				LoggerConstants.DEFAULT_LOGGER.info(
						LogUtils.format("Preparing the reporting data model version {}.", LogUtils.forReport(config)),
						version
				);


				// limitRows is true for any positive maxRows. Only zero or a negative value clears
				// it.
				try (ReportingDataModelBuilder builder = new ReportingDataModelBuilder(
						config, reportInstanceId, contentRegistry, Collections.singleton(query), limitRows
				)) {
					/*
					 * Prepare the reporting data model.
					 */
					long startTime = System.currentTimeMillis();

					// The builder returns its own connection. It is closed before the builder and
					// before c.
					try (Connection conn = builder.prepareReportingDataModel(c, version)) {
						LoggerConstants.DEFAULT_LOGGER.info(
								LogUtils.format("Finished preparing the reporting data model version {}.", LogUtils.forReport(config), LogUtils.withTime(startTime)),
								version
						);

						/*
						 * Set the auto commit flag to <code>false</code> to enable streaming of the query's results from
						 *  the database.
						 */
						conn.setAutoCommit(false);

						// Execute the query.
						try (PreparedStatement stmt = conn.prepareStatement(query))
						{
							// Under JDBC, 0 means no limit. A negative value throws a
							// SQLException, which is wrapped below.
							stmt.setMaxRows(maxRows);

							int fetchSize = PropertyUtils.getInteger(
									SQL_EXPORT_BATCH_SIZE_PROPERTY_NAME,
									SQL_EXPORT_MINIMUM_BATCH_SIZE,
									SQL_EXPORT_MAXIMUM_BATCH_SIZE,
									SQL_EXPORT_DEFAULT_BATCH_SIZE,
									LoggerConstants.DEFAULT_LOGGER_LOGSINK
							);

							// Auto commit must already be off at this point. The PostgreSQL driver
							// only honours the fetch size inside a transaction.
							stmt.setFetchSize(fetchSize);

							long queryStartTime = System.currentTimeMillis();

							LoggerConstants.DEFAULT_LOGGER.info(
									LogUtils.format("Executing query '{}'.", LogUtils.forReport(config)), query.replaceAll("\\n", " ")
							);
							try (ResultSet rs = stmt.executeQuery()) {
								LoggerConstants.DEFAULT_LOGGER.info(
										LogUtils.format("Finished executing query '{}'.", LogUtils.forReport(config), LogUtils.withTime(queryStartTime)),
										query.replaceAll("\\n", " ")
								);

								// Export the query's results to the requested file format.
								queryStartTime = System.currentTimeMillis();

								LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Exporting SQL query results.", LogUtils.forReport(config)));
								// The writer must consume the result set while it is still open.
								writer.write(rs);
								LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished exporting SQL query results.", LogUtils.forReport(config), LogUtils.withTime(queryStartTime)));
							}
							catch ( SQLException exception ) {
								// This handler covers only executeQuery and the write.
								// SQLExceptions from prepareStatement or setFetchSize reach the
								// generic catch.
								LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("SQL query failed, unable to export results.", LogUtils.forReport(config), LogUtils.withTime(queryStartTime)));
								final PostgresTranslatedException translator = new PostgresTranslatedException(exception);
								final PostgresSQLState state = translator.getErrorState();
								final PostgresSQLState.PostgresSQLStateCategory category = state.getCategory();

								// Syntax and data errors pass through with the database's own
								// message. All other categories become a generic invalid-query
								// exception that does not carry the original cause.
								if ( category == PostgresSQLState.PostgresSQLStateCategory.SYNTAX || category == PostgresSQLState.PostgresSQLStateCategory.DATA ) {
									throw translator;
								}

								throw new SQLReportInvalidQueryException();
							}
						}
					}
				}
			}
		}
		catch ( PostgresTranslatedException exception )
		{
			// This also catches SQLReportInvalidQueryException, which is a subclass, and appends
			// its message.
			throw new ReportException(
					"An error occured processing the SQL export:\n\n" + exception.getMessage(),
					exception
			);
		}
		catch ( Exception exception )
		{
			// Anything else gets a fixed message, with the exception attached as the cause.
			throw new ReportException(
					"An error occured processing the SQL export.",
					exception
			);
		}
	}

}
