/*
 * Console command that builds a support package for a silo and, when the command starts with
 * "send", PGP-encrypts the package and uploads it over HTTP. execute resolves and validates the
 * silo, then calls the subclass's prepareDiagnostics, then encryptSupportPackage, then the
 * subclass's HTTPTransport. An inner listener that only logs reports upload progress. Encryption
 * tries keys in a set order: the primary key with each OEM key, then the fallback key with OEM
 * keys capped at 2048 bits, then each key alone. Key files are read from ../shared/keystores,
 * relative to the working directory.
 */
package com.belbeno.nexpose.console;

import com.belbeno.crypt.PGPEncryptor;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.support.HTTPTransport;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.ISupportTransportListener;
import com.belbeno.support.Support;
import com.belbeno.support.SupportPackageWrapper;
import com.belbeno.support.SupportProxyConfig;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.openpgp.PGPException;

/**
 * <p>Creates or sends a support package to technical support for analysis of
 * potential issues.</p>
 *
 *
 * To send the support package, use the send parameter. Otherwise the package is
 * built, but is not sent.
 * <pre>
 * <ol>
 * [send] support [&lt;silo-id&gt;]
 * </ol>
 * </pre>
 */
public abstract class SendSupportCommand extends ConsoleCommand
{
	/**
	 * <p>ctor for this.</p>
	 *
	 * @param name String - The command pattern for this command
	 * @param usage String - The usage for this command
	 * @param description String - The description for this command
	 * @param root File - Root directory.
	 * @param oemConfig OEMConfig - configuration of oem specific support keys
	 */
	public SendSupportCommand(String name, String usage, String description, File root, OEMConfig oemConfig)
	{
		// A null OEM configuration is replaced by one built from the current feature set's
		// edition, or from a null edition when no feature set is available.
		super(name, usage, description);
		m_root = root;
		if (oemConfig != null)
			m_oemCfg = oemConfig;
		else
			m_oemCfg = new OEMConfig(Optional.ofNullable(FeatureSet.getFeatureSet())
				.map(FeatureSet::getEdition).orElse(null));
	}

	@SuppressWarnings("unused")
	public SendSupportCommand(File root, OEMConfig oemCfg, SupportProxyConfig supportProxyConfig)
	{
		// Delegates to the private constructor for the default "[send] support" pattern and OEM
		// configuration, then stores the root directory and proxy settings, which that constructor
		// leaves unset.
		this(oemCfg);
		m_root = root;
		m_supportProxyConfig = supportProxyConfig;
	}

	/** {@inheritDoc} */
	@Override
	public String execute(Map<String, String> params) throws CommandExecutionException
	{
		if (params == null)
			return "No parameters were specified.";
		boolean send;
		ISupportPackage packageFile = null;
		ISupportPackage encryptedSupportPackage = null;

		try
		{
			SiloID siloID = extractSiloID(params);
			// The send group matches only the literal word, so when the group is absent the
			// package is built but not sent.
			send = "send".equals(params.get("send"));

			packageFile = prepareDiagnostics(siloID);

			if (send)
			{
				// Only the encrypted copy is uploaded; the plain package stays local until
				// cleanup.
				encryptedSupportPackage = encryptSupportPackage(packageFile, m_oemCfg);

				HTTPTransport httpTransport = createHTTPTransport();
				// The logged size is the encrypted file's length in bytes.
				LoggerConstants.DEFAULT_LOGGER.info("Sending support package {} bytes.", encryptedSupportPackage.getPackageFile().length());
				httpTransport.send(encryptedSupportPackage, new SupportTransportListener());

				// Both the plain and the encrypted files are handed to cleanup once the send call
				// returns.
				Support.cleanUpSupportPackageFiles(packageFile, encryptedSupportPackage);

				return "Support package sent.";
			}
			else
			{
				// Just create the package without sending it.
				String packageLocation = Support.restoreToLegacySupportPackageFiles(packageFile, encryptedSupportPackage);
				// encryptedSupportPackage is still null on this path, so only the plain package is
				// passed for restoring, and the returned location is reported.
				return "Support package created at " + packageLocation;
			}
		}
		catch (Throwable t)
		{
			// On any failure, whatever was built so far is restored to the legacy location before
			// the error is rethrown; either variable may still be null if the failure came early.
			Support.restoreToLegacySupportPackageFiles(packageFile, encryptedSupportPackage);


			throw new CommandExecutionException("Could not send logs.", t);
		}
	}

	public static ISupportPackage encryptSupportPackage(ISupportPackage packageFile, OEMConfig oemCfg)
		throws IOException, PGPException, GeneralSecurityException
	{
		// Both key IDs are hex strings parsed into the 64-bit long IDs the encryptor takes.
		long keyID = new BigInteger("D0E39F581FB964B4", 16).longValue();
		long fallBackKeyID = new BigInteger("CAD20A97E9615B9E", 16).longValue();
		ISupportPackage encryptedPackage = null;
		// try encrypt with oem key id and 3072-bit key
		encryptedPackage = oemSupportPackageEncryption(packageFile, keyID, 3072, 0, oemCfg.getPGPKeyIDs());

		// A null result here means no OEM key produced an encryption with the primary key,
		// including when there are no OEM keys at all.
		if (encryptedPackage == null)
		{
			// Fallback to 2048-bit key
			encryptedPackage = oemSupportPackageEncryption(packageFile, fallBackKeyID, 2048, 2048, oemCfg.getPGPKeyIDs());
		}

		// fallback to 3072-bit key without oem keys if we make it here
		if (encryptedPackage == null)
		{
			// Last resort without OEM keys: the primary key first, then the fallback key on a
			// PGPException; a failure with the fallback key propagates to the caller.
			try
			{
				return encryptSupportPackage(packageFile, keyID, false, 0);
			}
			catch (PGPException e)
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Could not encrypt support package with 3072-bit key. Falling back to 2048-bit key.", e);
				return encryptSupportPackage(packageFile, fallBackKeyID, false, 0);
			}
		}
		return encryptedPackage;
	}

	// Encrypts the package with the given key taken from the oem public key ring only.
	public static ISupportPackage encryptSupportPackage(ISupportPackage packageFile, long keyID) throws IOException, PGPException, GeneralSecurityException
	{
		// Unlike the private overload, this reads only the OEM key ring, so keyID must name a key
		// in oempub.gpg; if that file is absent, a PGPException is thrown.
		File oemPubFile = new File(new File(new File(new File(".."), "shared"), "keystores"), "oempub.gpg");
		if (oemPubFile.exists())
		{
			PGPEncryptor pgpEncryptor = new PGPEncryptor(oemPubFile, keyID);
			pgpEncryptor.setAsciiArmorEnabled(false);

			File curSupportPackage = packageFile.getPackageFile();

			// The encrypted output sits beside the input with .pgp appended; for example,
			// support.zip becomes support.zip.pgp.
			File encryptedSupportPackageFile = new File(curSupportPackage.getParentFile(), curSupportPackage.getName() + ".pgp");

			pgpEncryptor.encryptFile(curSupportPackage, encryptedSupportPackageFile);

			// The wrapper is built from the original package and then pointed at the encrypted
			// file.
			SupportPackageWrapper encryptedSupportPackage = new SupportPackageWrapper(packageFile);
			encryptedSupportPackage.setPackageFile(encryptedSupportPackageFile);

			return encryptedSupportPackage;
		}
		throw new PGPException("File oempub.gpg missing from keystores, unable to encrypt support package with keys.");
	}

	/**
	 * <p>Interface for building the support package to the local filesystem.</p>
	 *
	 * @param siloID silo id
	 * @return ISupportPackage
	 * @throws IOException IOException
	 */
	protected abstract ISupportPackage prepareDiagnostics(SiloID siloID) throws IOException;

	/**
	 * <p>Creates http support package transport.</p>
	 *
	 * @return HTTPTransport - The HTTP Transport
	 */
	protected abstract HTTPTransport createHTTPTransport();

	/**
	 * Private constructor for this command.
	 * @param edition OEMConfig - The OEM configuration, or null to build one from the product edition
	 */
	private SendSupportCommand(OEMConfig edition)
	{
		// The send and siloID groups in this pattern supply the keys that execute reads from
		// params.
		super("^\\s*(?<send>send)?\\s*support\\s*(?<siloID>.*)?$",
			"[send] support [<silo-id>]",
			"Send logs to Technical Support. Logs are sent to the log server via HTTPS. Don't include \"send\" in the command and the logs are compiled in a local directory.");

		m_oemCfg = edition != null ? edition : new OEMConfig(Optional.ofNullable(FeatureSet.getFeatureSet())
			.map(FeatureSet::getEdition).orElse(null));
	}

	/**
	 * Tries each OEM key in order together with keyID and returns the first successful encryption,
	 * or null if none succeeds or the list is empty. keySize appears only in the log message. An
	 * oemKeySizeCap of 0 means no limit; otherwise stronger OEM keys are skipped. For example,
	 * with a cap of 2048 a 4096-bit key is skipped and a 2048-bit key is tried.
	 */
	private static ISupportPackage oemSupportPackageEncryption(ISupportPackage packageFile, long keyID, int keySize, int oemKeySizeCap, Iterable<OEMConfig.PGPKeyID> oemKeyIDs) throws IOException, GeneralSecurityException
	{
		ISupportPackage encryptedSupportPackage = null;

		for (OEMConfig.PGPKeyID pgpKeyID : oemKeyIDs)
		{
			try
			{
				if (pgpKeyID.getKeyStrength() > oemKeySizeCap && oemKeySizeCap != 0)
					continue;

				encryptedSupportPackage = encryptSupportPackage(packageFile, keyID, true, pgpKeyID.getKeyID());
				break;
			}
			catch (PGPException e)
			{
				// A PGPException only moves on to the next OEM key; IOException and
				// GeneralSecurityException leave the loop and propagate.
				LoggerConstants.DEFAULT_LOGGER.debug("Error with " + keySize + "-bit key and " + pgpKeyID.getKeyStrength() + "-bit OEM key, trying another key.", e);
			}
		}

		return encryptedSupportPackage;
	}

	/**
	 * Encrypts with keyID from pubring.gpg and, when oem is true, also adds oemKey from oempub.gpg
	 * to the encryptor before writing the .pgp file next to the package.
	 */
	private static ISupportPackage encryptSupportPackage(ISupportPackage packageFile, long keyID, boolean oem, long oemKey) throws IOException, PGPException, GeneralSecurityException
	{
		File pubKeySet = new File(new File(new File(new File(".."), "shared"), "keystores"), "pubring.gpg");
		PGPEncryptor pgpEncryptor = new PGPEncryptor(pubKeySet, keyID);
		if (oem)
		{
			File oemPubFile = new File(new File(new File(new File(".."), "shared"), "keystores"), "oempub.gpg");
			// A missing OEM key ring is raised as a PGPException, so the callers' fallback chain
			// treats it like a failed key and moves on.
			if (!oemPubFile.exists())
				throw new PGPException("File oempub.gpg missing from keystores, unable to encrypt support package with keys");
			pgpEncryptor.addKey(oemPubFile, oemKey);
		}

		pgpEncryptor.setAsciiArmorEnabled(false);

		File curSupportPackage = packageFile.getPackageFile();

		File encryptedSupportPackageFile = new File(curSupportPackage.getParentFile(), curSupportPackage.getName() + ".pgp");

		pgpEncryptor.encryptFile(curSupportPackage, encryptedSupportPackageFile);

		SupportPackageWrapper encryptedSupportPackage = new SupportPackageWrapper(packageFile);
		encryptedSupportPackage.setPackageFile(encryptedSupportPackageFile);

		return encryptedSupportPackage;
	}
	//extracts silo id info from map
	private static SiloID extractSiloID(Map<?, ?> params) throws SQLException, CommandExecutionException
	{
		// An absent or empty siloID group, as with a plain "support", selects the default silo.
		String siloIDString = (String)params.get("siloID");
		if (siloIDString != null && !siloIDString.isEmpty())
		{
			if (!isValidSilo(siloIDString))
				throw new CommandExecutionException("Invalid host name: " + siloIDString);
			return new SiloID(siloIDString);
		}
		return SiloID.DEFAULT_SILO_ID;
	}

	//verifies silo id.
	private static boolean isValidSilo(String siloID) throws SQLException
	{
		// Scans every silo_id in the silos table over an admin connection and stops at the first
		// exact, case-sensitive match; try-with-resources closes the result set, statement and
		// connection.
		try (Connection connection = DBManager.getAdminConnection();
			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery("SELECT silo_id FROM silos");)
		{
			while (resultSet.next())
			{
				if (resultSet.getString(1).equals(siloID))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set only by the constructors and left for subclasses to use; m_supportProxyConfig stays null
	 * when the five-argument constructor is used.
	 */
	protected File m_root;
	protected OEMConfig m_oemCfg;
	protected SupportProxyConfig m_supportProxyConfig;

	/**
	 * Transport callbacks that only log; onFinish logs the message it receives regardless of the
	 * success flag.
	 */
	private class SupportTransportListener implements ISupportTransportListener
	{
		@Override
		public void onStart()
		{
			LoggerConstants.DEFAULT_LOGGER.info("Started sending support package.");
		}

		@Override
		public void sendProgress(int percent)
		{
			LoggerConstants.DEFAULT_LOGGER.info("Sending support message: {}% finished.", percent);
		}

		@Override
		public void onFinish(boolean success, String errorMessage)
		{
			LoggerConstants.DEFAULT_LOGGER.info(errorMessage);
		}

		@Override
		public void log(String message)
		{
			LoggerConstants.DEFAULT_LOGGER.info(message);
		}
	}

}
