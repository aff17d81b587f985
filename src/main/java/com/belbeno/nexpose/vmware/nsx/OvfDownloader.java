/*
 * Downloads an appliance archive over HTTP, unpacks its disk image and descriptor into a
 * web-served directory, and rewrites the descriptor's IP and netmask values. downloadOvf runs the
 * work on the injected executor and advances downloadStatus through its stages, which
 * getDownloadStatus turns into a progress number for callers on other threads. Before downloading,
 * a HEAD request's etag is compared with the one saved in a local properties file, so an unchanged
 * remote file is skipped. setTaskExecutor and setNscRootDirectory must both be called first,
 * because downloadOvf and needToDownload use the executor, the destination and the metadata path
 * they set.
 */
package com.belbeno.nexpose.vmware.nsx;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class OvfDownloader
{
	/**
	 * Non-null while a submitted download is pending; downloadOvf refuses a second request until
	 * the task's finally block clears it.
	 */
	private Future<Void> downloadFutureStatus = null;
	/**
	 * Written by the worker thread at each stage and read by getDownloadStatus and
	 * downloadInProgress.
	 */
	private DOWNLOAD_STATUS downloadStatus = DOWNLOAD_STATUS.IDLE;
	/**
	 * Byte count taken from the HEAD response's content-length; null when the header was absent or
	 * not a number.
	 */
	private Long downloadSize;
	/**
	 * Set only during a download, so getDownloadStatus can measure how much of the file has
	 * arrived.
	 */
	private Path downloadTmpPath;
	
	private Path m_ovfDestPath;
	
    private ExecutorService m_taskExecutor;

	/**
	 * Only setNscRootDirectory sets this, so setOvfDestPath alone leaves needToDownload and the
	 * metadata write without a path.
	 */
	private Path ovfMetadataPath;

	public boolean downloadInProgress()
	{
		// Every stage other than IDLE, including the brief request-received stage, counts as in
		// progress.
		return downloadStatus != DOWNLOAD_STATUS.IDLE;
	}
	
    public void setTaskExecutor(ExecutorService taskExecutor)
    {
        m_taskExecutor = Objects.requireNonNull(taskExecutor, "The task executor parameter cannot be null");
    }

	public Path getOvfDestPath()
	{
		return m_ovfDestPath;
	}

	protected void setOvfDestPath(Path ovfDestPath)
	{
		m_ovfDestPath = ovfDestPath;
	}
	
	public void setNscRootDirectory(final File nscroot) throws IOException
	{
		// The destination sits under the given root and is created with any missing parents; the
		// metadata file lives beside the unpacked files.
		m_ovfDestPath = nscroot.toPath().resolve("webapps/console/nse/ovf");
		Files.createDirectories(m_ovfDestPath);
		ovfMetadataPath = m_ovfDestPath.resolve("ovf-metadata.properties");
	}
    
	public int getDownloadStatus() throws IOException
	{
		/*
		 * the downloading stage spans 85 units, scaled by the bytes received so far
		 */
		if(downloadStatus == DOWNLOAD_STATUS.DOWNLOADING)
		{
			// DOWNLOADING starts at 5 and the 85 units bring it up to 90, where EXTRACTING takes
			// over; for example 50 of 200 bytes gives 0.25 * 85 = 21.25, truncated to 21, plus 5 =
			// 26.
			return (int) ((float)Files.size(downloadTmpPath)/downloadSize*85) + downloadStatus.value;
		}
		else
		{
			// Other stages report their fixed value, and -1 when idle.
			return downloadStatus.value;
		}
	}

	public boolean needToDownload(final String url) throws IOException
	{
		// With no saved metadata there is nothing to compare against, so a download is always
		// needed.
		if (!Files.exists(ovfMetadataPath))
		{
			return true;
		}

		Properties props = downloadOVFMeta(url);
		// If the HEAD response was not 200 the properties are empty and this is null, which never
		// equals a saved etag, so the download goes ahead.
		final String remoteEtag = props.getProperty("etag");
		props = new Properties();

		try (final InputStream meta = Files.newInputStream(ovfMetadataPath))
		{
			props.load(meta);
			final String localEtag = props.getProperty("etag");
			
			// A missing local etag also forces a download.
			return localEtag == null || !localEtag.equals(remoteEtag);
		}
	}

	public synchronized void downloadOvf(final String url)
	{
		// Synchronized with this check so two callers cannot both submit tasks; the check is
		// cleared only when the running task finishes.
		if(downloadFutureStatus != null)
		{
			throw new OvfDownloadException("Another download request is in progress.", true);
		}
		
		downloadFutureStatus = m_taskExecutor.submit(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				downloadStatus = DOWNLOAD_STATUS.DOWNLOAD_REQUEST_RECIEVED;
				
				try
				{
					// The HEAD request runs again below to get fresh metadata; those properties,
					// not these, are stored once everything succeeds.
					if (!needToDownload(url))
					{
						DEFAULT_LOGGER.info("No need to redownload. The etags match.");
						return null;
					}
					
					downloadStatus = DOWNLOAD_STATUS.PREPARING_FOR_DOWNLOAD;
					Properties props = downloadOVFMeta(url);
					
					downloadStatus = DOWNLOAD_STATUS.DOWNLOADING;
					final String contentSize = props.getProperty("content-size");
					if(contentSize != null)
					{
						try
						{
							// An unparseable size is ignored, leaving downloadSize as it was.
							downloadSize = Long.parseLong(contentSize);
						}
						catch(NumberFormatException e)
						{
							//IGNORE NO-OP
						}
					}
					
					URL obj = new URL(url);
	
					// the temp file is placed in the default temp directory
					downloadTmpPath = Files.createTempFile("NexposeVASE", ".ova");
	
					try (ReadableByteChannel rbc = Channels.newChannel(obj.openStream()); FileOutputStream fos = new FileOutputStream(downloadTmpPath.toFile()))
					{
						// The maximum count makes a single call copy the blocking stream until it
						// ends, writing from position 0 of the new temp file.
						fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					}
					
					downloadStatus = DOWNLOAD_STATUS.EXTRACTING;
					extractOVA(downloadTmpPath);
					
					downloadStatus = DOWNLOAD_STATUS.PERMISSIONS;
					applyPerms();
	
					downloadStatus = DOWNLOAD_STATUS.CLEANUP;
					// Walking a regular file visits only that file, so this deletes the downloaded
					// archive.
					Files.walkFileTree(downloadTmpPath, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							Files.delete(file);
							return FileVisitResult.CONTINUE;
						}
	
						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						}
					});
					
					downloadStatus = DOWNLOAD_STATUS.EMBED_IP;
					setPrivateIpNetmask("169.254.1.100", "255.255.255.0");

					// Metadata is written last, so after any earlier failure the old etag stays
					// and the next needToDownload call still asks for a download.
					downloadStatus = DOWNLOAD_STATUS.STORE_META;
					
					try (OutputStream meta = Files.newOutputStream(ovfMetadataPath))
					{
						props.store(meta, "NSX OVF Metadata");
					}
					
					return null;
				}
				catch (final Exception e)
				{
					DEFAULT_LOGGER.error("Unable to download and update the ovf", e);
					// The cause is logged here and wrapped; it reaches callers only through the
					// Future, which this class does not expose.
					throw new OvfDownloadException(e);
				}
				finally
				{
					// Runs after success, skip or failure, returning the object to idle so a new
					// downloadOvf call is accepted.
					downloadStatus = DOWNLOAD_STATUS.IDLE;
					downloadTmpPath = null;
					downloadSize = null;
					downloadFutureStatus = null;
				}
			}
		});
	}
	
	public static void main(String... args) throws IOException, XMLStreamException
	{
		// Runs the extraction, permission and IP steps on fixed local paths without any download
		// or etag check.
		OvfDownloader xx = new OvfDownloader();
		xx.setOvfDestPath(Paths.get("/home/sample-user/test-ovf"));
		xx.extractOVA(Paths.get("/tmp/NexposeVASEOVATEST"));
		xx.applyPerms();
		xx.setPrivateIpNetmask("169.254.1.100", "255.255.255.0");
	}

	/**
	 * Sets permissions on the destination directory and the untared contents of the OVA
	 *
	 * @throws IOException
	 */
	protected void applyPerms() throws IOException
	{
		final Path systemvmdk = m_ovfDestPath.resolve("system.vmdk");
		final Path ovfpath = m_ovfDestPath.resolve("NexposeVASE.ovf");
		// Files become owner read-write and read-only for group and others; the directory also
		// gets execute bits so it can be traversed.
		final Set<PosixFilePermission> perms = Sets.newHashSet(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ);
		final Set<PosixFilePermission> dirPerms = Sets.newHashSet(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_EXECUTE);
		Files.setPosixFilePermissions(m_ovfDestPath, dirPerms);
		Files.setPosixFilePermissions(ovfpath, perms);
		// Throws if extraction did not produce either file.
		Files.setPosixFilePermissions(systemvmdk, perms);
	}

	/**
	 * Untars the OVA file. Extracts system.vmdk and NexposeVASE_OVF10.ovf (stored as NexposeVASE.ovf) to the ovf destination directory
	 *
	 * @param ovapath
	 * @throws IOException
	 */
	protected void extractOVA(final Path ovapath) throws IOException
	{
		final Path systemvmdk = m_ovfDestPath.resolve("system.vmdk");
		final Path ovfpath = m_ovfDestPath.resolve("NexposeVASE.ovf");
		try (TarArchiveInputStream ova = new TarArchiveInputStream(new FileInputStream(ovapath.toFile())))
		{
			TarArchiveEntry entry;
			// Entries other than the two named ones are skipped; if an archive lacks one, that
			// target is not created or updated.
			while ((entry = ova.getNextTarEntry()) != null)
			{
				final String entryname = entry.getName();
				if (entryname.equals("system.vmdk"))
				{
					// The tar stream returns only the current entry's bytes, so this copies
					// exactly that entry.
					Files.copy(ova, systemvmdk, StandardCopyOption.REPLACE_EXISTING);
				}
				else if (entryname.equals("NexposeVASE_OVF10.ovf"))
				{
					Files.copy(ova, ovfpath, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private Properties downloadOVFMeta(final String url) throws IOException
	{
		final Properties props = new Properties();
		// A new client per call, closed on return, used only for a HEAD request so no body is
		// fetched.
		try (final CloseableHttpClient client = HttpClientBuilder.create().build())
		{
			final HttpHead httphead = new HttpHead(url);
			final HttpResponse response = client.execute(httphead);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				final Header etag = response.getLastHeader("etag");
				final Header contentSize = response.getLastHeader("content-length");
				
				// Both headers are assumed present on a 200 response; other statuses return empty
				// properties.
				props.setProperty("etag", etag.getValue());
				props.setProperty("content-size", contentSize.getValue());
			}
		}
		return props;
	}

	/**
	 * There are two configurable properties we care about on the ovf
	 * 
	 * The IP val with a key attr of 'ip1' and the Netmask val with a key attr of 'netmask1'
	 */
	private void setPrivateIpNetmask(String ipValPayload, final String netmaskValPayload) throws XMLStreamException, IOException
	{
		final Path ovfpath = m_ovfDestPath.resolve("NexposeVASE.ovf");
		XMLEventReader eventReader = null;
		XMLEventWriter eventWriter = null;
		
		// The temp file is created in the destination directory so the final atomic move stays
		// within one file system.
		final Path tmpout = Files.createTempFile(m_ovfDestPath, ovfpath.getFileName().toString(), "-tmp");
		
		try
		{
			// START: setup xml
			final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			final XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entity resolution is turned off before the descriptor is parsed.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			eventReader = factory.createXMLEventReader(Files.newInputStream(ovfpath, READ));
			eventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(Files.newOutputStream(tmpout, TRUNCATE_EXISTING));
			// END: setup xml
			
			while (eventReader.hasNext())
			{
				final XMLEvent xmlEvent = eventReader.nextEvent();
				if (xmlEvent.getEventType() == XMLStreamConstants.START_ELEMENT)
				{
					final StartElement startElem = xmlEvent.asStartElement();
					// Elements are namespaced across the ovf and we will use use ovf namespace/key as the determining factor to select 
					final Attribute keyAttr = startElem.getAttributeByName(new QName(startElem.getNamespaceURI("ovf"), "key", "ovf"));
					if (keyAttr != null)
					{
						final String keyAttrVal = keyAttr.getValue();
						// The key attr is either "ip1" or "netmask1"
						if ("ip1".equals(keyAttrVal) || "netmask1".equals(keyAttrVal))
						{
							// ip1 receives the IP payload and netmask1 the netmask payload,
							// written as an ovf-prefixed value attribute.
							final Attribute valAttr = eventFactory.createAttribute("ovf", startElem.getNamespaceURI("ovf"), "value", "ip1".equals(keyAttrVal) ? ipValPayload : netmaskValPayload);
							final Set<Attribute> updatedAttr = Sets.newHashSet(startElem.getAttributes());
							// The old value attribute is removed first so the rewritten element
							// carries only the new value.
							updatedAttr.remove(startElem.getAttributeByName(valAttr.getName()));
							updatedAttr.add(valAttr);
							eventWriter.add(eventFactory.createStartElement(startElem.getName(), updatedAttr.iterator(), startElem.getNamespaces()));
							// Skips the generic write below, which would otherwise emit the
							// unmodified element as well.
							continue;
						}
					}
				}
				
				eventWriter.add(xmlEvent);
			}
			eventWriter.flush();
		}
		catch (XMLStreamException | FactoryConfigurationError e)
		{
			DEFAULT_LOGGER.error("Unable to modify ovf file for ip/netmask values", e);
			throw e;
		}
		finally
		{
			// Closes the reader and writer whether or not rewriting failed; on failure the
			// original descriptor stays in place.
			if(eventReader != null)
				eventReader.close();
			if(eventWriter != null)
				eventWriter.close();
		}
		downloadStatus = DOWNLOAD_STATUS.FINALIZE;
		// Replaces the descriptor in one step, so readers see either the old or the fully
		// rewritten file.
		Files.move(tmpout, ovfpath, REPLACE_EXISTING, ATOMIC_MOVE);
	}
	
	private enum DOWNLOAD_STATUS
	{
		/**
		 * Values are progress percentages; -1 marks no active download.
		 */
		IDLE(-1),
		DOWNLOAD_REQUEST_RECIEVED(1),
		PREPARING_FOR_DOWNLOAD(4),
		/**
		 * The base for DOWNLOADING, to which getDownloadStatus adds up to 85 for bytes received.
		 */
		DOWNLOADING(5),
		EXTRACTING(90),
		PERMISSIONS(91),
		CLEANUP(92),
		EMBED_IP(95),
		STORE_META(97),
		FINALIZE(99);
		
		private int value;

		private DOWNLOAD_STATUS(int value)
		{
			this.value = value;
		}
	}
}
