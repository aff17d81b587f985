package com.belbeno.nexpose.comms;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.net.HostnameToIPAddressCanonicalizer;
import com.belbeno.net.IAddress;
import com.belbeno.net.IConnectSocket;
import com.belbeno.net.IPAddress;
import com.belbeno.net.NetException;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.admin.SharedSecret;
import com.belbeno.nexpose.comms.crypt.HMAC;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.util.PropertyUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;

/**
 * This class coordinates the provision (both pairing and transfer of control) of connections between NSCs and NSEs.
 * A user of this class calls the triple {@link #registerAddress(IAddress, Certificate)},
 * {@link #getConnection(IAddress)}, and {@link #unregisterAddress(IAddress)} to obtain a connection from an NSE.
 * Notably the {@link #getConnection(IAddress)} method is a <b>blocking method</b> so it should be used judiciously.
 *
 * This process is coordinated based on an <b>internal registry of anticipated connections</b> which is
 * maintained by the provider. Connections received through {@link #handleConnection(IConnectSocket)} are queued if
 * their address is registered and their certificate matches the registered one (or no certificate was registered).
 * Connections from unregistered addresses are queued only if the scan engine auto-pairs successfully with the
 * shared secret; otherwise they are closed.
 */
public class ClientConnectionProvider implements IClientConnectionHandler{

    /**
     * Sent as the first int to open an auto-pair challenge, and again before each HMAC in both
     * directions. PairingHandler treats any other first int as ALREADY_PAIRED, so both sides must
     * agree on this value.
     */
    public static final int NSC_CHALLENGE_VERSION = -1;

    /**
     * The expiration time, in seconds, of entries in the cache of addresses which have been auto-paired.
     */
    private static final int PAIRED_ADDRESS_CACHE_EXPIRATION = 180;

    /**
     * The property which configures how long {@link #getConnection(IAddress)} waits for a connection.
     */
    private final static String GET_CONNECTION_WAIT_PROPERTY_NAME = "com.belbeno.nexpose.comms.clientConnectionProvider.getConnectionTimeout";
    private static final int GET_CONNECTION_MINIMUM_TIMEOUT = 1000;
    private static final int GET_CONNECTION_MAXIMUM_TIMEOUT = 60 * 60 * 1000;  // one hour
    private static final int GET_CONNECTION_DEFAULT_TIMEOUT = 90 * 1000;
    /**
     * Milliseconds. The bounds 1000 to 3600000 and the default 90000 go to PropertyUtils. The
     * value is read once at class load, so a property change needs a restart.
     */
    private static final long GET_CONNECTION_TIMEOUT =
            PropertyUtils.getInteger(
                    GET_CONNECTION_WAIT_PROPERTY_NAME,
                    GET_CONNECTION_MINIMUM_TIMEOUT,
                    GET_CONNECTION_MAXIMUM_TIMEOUT,
                    GET_CONNECTION_DEFAULT_TIMEOUT,
                    LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    private final static String AUTO_PAIR_WAIT_PROPERTY_NAME = "com.belbeno.nexpose.comms.clientConnectionProvider.autoPairTimeout";
    private static final int AUTO_PAIR_MINIMUM_TIMEOUT = 1000;
    private static final int AUTO_PAIR_MAXIMUM_TIMEOUT = 5 * 60 * 1000; // 5 minutes
    private static final int AUTO_PAIR_DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * Milliseconds, used as the socket read timeout during the pairing handshake (bounds 1000 to
     * 300000, default 10000). Read once at class load.
     */
    private static final int AUTO_PAIR_TIMEOUT =
            PropertyUtils.getInteger(
                    AUTO_PAIR_WAIT_PROPERTY_NAME,
                    AUTO_PAIR_MINIMUM_TIMEOUT,
                    AUTO_PAIR_MAXIMUM_TIMEOUT,
                    AUTO_PAIR_DEFAULT_TIMEOUT,
                    LoggerConstants.DEFAULT_LOGGER_LOGSINK);

    /** ---------------- Instance members ---------------- **/

    // For thread safety.
    private final Object m_sync = new Object();

    // The datastores
    /**
     * Reference datastore of registered scan engine addresses and their certificates.
     */
    private final Map<IPAddress, Certificate> m_registeredAddresses = new HashMap<>();

    /**
     * Transitory storage of want-to-be connections from scan engines.
     */
    private final Map<IPAddress, IConnectSocket> m_connectionQueue = new HashMap<>();

    // Additional services needed to make decisions
    /**
     * Canonicalizes scan engine addresses to IP addresses.
     */
    private final HostnameToIPAddressCanonicalizer m_canonicalizer;

    /**
     * For looking up shared secrets. This allows auto-pairing based on a shared secret.
     * It also allows disabling of this feature when no shared secret is configured.
     */
    private final AdministrationService m_administrationService;

    /**
     * For adding engines which have been auto-paired.
     */
    private final ScanEngineService m_scanEngineService;

    /**
     * Addresses which have recently been auto-paired; entries expire after
     * {@link #PAIRED_ADDRESS_CACHE_EXPIRATION} seconds.
     */
    private final Cache<IPAddress, IPAddress> m_pairedAddressCache =
            CacheBuilder.newBuilder().expireAfterWrite(PAIRED_ADDRESS_CACHE_EXPIRATION, TimeUnit.SECONDS).build();

    /**
     * The certificate used by the NSC in the scan engine pairing handshake. The NSE uses this certificate to verify
     * that it is connected to the NSC.
     */
    private final X509Certificate m_consoleCertificate;

    /** ---------------- Constructors and initializers ---------------- **/

    public ClientConnectionProvider(HostnameToIPAddressCanonicalizer addressCanonicalizer,
                                    AdministrationService administrationService,
                                    ScanEngineService scanEngineService,
                                    X509Certificate certificate) {
        // Set the HostToIP canonicalizer
        m_canonicalizer = addressCanonicalizer;

        // Set additional needed services
        m_administrationService = administrationService;
        m_scanEngineService = scanEngineService;
        m_consoleCertificate = certificate;
    }

    /** ---------------- Public capabilities ---------------- **/

    /**
     * Register an address needed by the connection provider. See the usage notes on the
     * {@link ClientConnectionProvider} to know how and when to call this method. This is generally the triple of
     * {@link #registerAddress(IAddress, Certificate)}, {@link #getConnection(IAddress)}, and then {@link #unregisterAddress(IAddress)}.
     * @param address The address of the scan engine being registered
     * @param certificate The associated Certificate known for this engine or null if this address is being registered for a
     * pairing operation.
     */
    public void registerAddress(IAddress<?> address, Certificate certificate) {
        // Every map is keyed by the canonical IP, so a hostname and its IP refer to the same
        // entry.
        IPAddress canonicalIPAddress = canonicalize(address);
        synchronized (m_sync) {
            // NOTE: This is logging for support reasons
            if (m_registeredAddresses.containsKey(canonicalIPAddress)) {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Scan engine already registered.", canonicalIPAddress);
            } else if (m_connectionQueue.containsKey(canonicalIPAddress)) {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unexpected connection queued for scan engine.", canonicalIPAddress);
            }

            // Registering again overwrites the stored certificate. A null certificate means any
            // certificate from this address is accepted.
            LoggerConstants.DEFAULT_LOGGER.debug("[{}] Registering scan engine.", canonicalIPAddress);

            // Add the address to our list of registered connections, along with its associated certificate
            m_registeredAddresses.put(canonicalIPAddress, certificate);

            // NOTE: The logging below is for support reasons
            if (certificate == null) {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Accepting connection(s) from untrusted scan engine.", address);
            } else {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Accepting connection(s) from trusted scan engine.", address);
            }

        } // sync
    } // registerAddress()

    /**
     * Unregister an address needed by the connection provider.
     * @param address The address being unregistered
     */
    public void unregisterAddress(IAddress<?> address) {
        IPAddress canonicalIPAddress = canonicalize(address);
        synchronized (m_sync) {
            // Even when the address is not registered, the steps below still close any queued
            // connection and clear the paired-cache entry.
            if (!m_registeredAddresses.containsKey(canonicalIPAddress)) {
                // NOTE: This is logging for support reasons
                if (m_connectionQueue.containsKey(canonicalIPAddress)) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unexpected connection queued for scan engine.", canonicalIPAddress);
                }
                if (m_pairedAddressCache.getIfPresent(canonicalIPAddress) != null) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unexpected scan engine listed as paired since last restart.", canonicalIPAddress);
                }
            } else {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unregistering scan engine.", canonicalIPAddress);

                // Remove and...
                Certificate certificate = m_registeredAddresses.remove(canonicalIPAddress);

                // NOTE: The logging below is for support reasons
                if (certificate == null) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unregistered untrusted scan engine.", canonicalIPAddress);
                } else {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unregistered trusted scan engine.", canonicalIPAddress);
                }
            }

            // Now that we are no longer tracking this address we can close any queued connection
            if (m_connectionQueue.containsKey(canonicalIPAddress)) {
                // Once the address is untracked, no getConnection call will take this socket, so
                // it is closed here.
                IConnectSocket s = m_connectionQueue.remove(canonicalIPAddress);
                try {
                    s.close();
                } catch (IOException e) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Error closing queued scan engine connection. {}", canonicalIPAddress, e.getLocalizedMessage());
                }
            }
            // Clearing the entry lets a later unexpected connection from this address try
            // auto-pairing again instead of waiting out the 180 s expiry.
            m_pairedAddressCache.invalidate(canonicalIPAddress);

            // Notify all waiters so they don't stay there too long.
            m_sync.notifyAll();
        } // sync

    } // unregisterAddress


    /**
     * Retrieve a queued connection from the engine. See the usage notes on {@link ClientConnectionProvider}
     * for details on how and when to call this method.
     * @param address The address to retrieve a connection for.
     * @return The connection
     */
    public IConnectSocket getConnection(IAddress<?> address) throws IOException {
        // The deadline is fixed before canonicalizing and locking, so time spent there counts
        // against the timeout. With the default, a caller waits at most 90000 ms.
        long endTime = System.currentTimeMillis() + ClientConnectionProvider.GET_CONNECTION_TIMEOUT;
        IPAddress canonicalIPAddress = this.canonicalize(address);
        synchronized (m_sync) {
            boolean removeAddress = false;
            if (!m_registeredAddresses.containsKey(canonicalIPAddress)) {
                // A caller that did not register gets a temporary registration with a null
                // certificate, so any certificate is accepted. The finally block removes it. Java
                // monitors are reentrant, so this nested lock on m_sync is fine.
                this.registerAddress(canonicalIPAddress, null);
                removeAddress = true;
            }

            try {
                while(true) {
                    // Passive connection is queued up which the calling code is anticipating
                    if (m_connectionQueue.containsKey(canonicalIPAddress)) {
                        // The connection is removed so each queued socket is handed to exactly one
                        // caller.
                        return m_connectionQueue.remove(canonicalIPAddress);
                    }

                    // Remaining time before the timeout.
                    long time = endTime - System.currentTimeMillis();

                    // Waited too long, it is nuts to wait more.
                    if (time <= 0) {
                        throw new SocketTimeoutException();
                    }

                    // Wait no longer than the remaining time for the completion of a wait on the connection becoming
                    // available.
                    try {
                        // wait() releases m_sync so handleConnection can enqueue and notify. The
                        // loop re-checks the queue and the deadline after every wakeup, spurious
                        // or not.
                        m_sync.wait(time);
                    } catch (InterruptedException e) {
                        // The finally block still removes any temporary registration.
                        throw new RuntimeException();
                    }
                }
            } finally {
                if (removeAddress) {
                    // A returned connection was already removed from the queue, so unregistering
                    // here does not close it.
                    this.unregisterAddress(canonicalIPAddress);
                }
            }
        } // sync
    } // getConnection()

    /**
     * Try to close down any connections which have been queued up and for some reason have not been taken yet.
     */
    public void shutdown() {
        LoggerConstants.DEFAULT_LOGGER.info("Shutting down the scan engine connection provider.");
        synchronized (m_sync) {
            // Each queued socket is closed under the lock.
            for (IAddress address : m_connectionQueue.keySet()) {
                IConnectSocket conn = m_connectionQueue.get(address);
                try {
                    conn.close();
                } catch (IOException ex) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Error closing queued scan engine connection.", address, ex);
                }
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info("Scan engine connection provider shutdown complete.");
    } // shutdown()

    /** ---------------- IClientConnectionHandler public interface implementation ---------------- **/
    @Override
    public void handleConnection(IConnectSocket conn) throws InterruptedException {
        // True only when this call auto-paired the engine. Failures while adding the engine are
        // logged and not rethrown, so the accepting thread keeps running.
        if (this.internalHandleConnection(conn)) {
            // The engine has just been paired; add it with its remote certificate.
            try {
                EngineID id = this.createEngine(conn.getAddress(), conn.getRemoteCertificate());
                LoggerConstants.DEFAULT_LOGGER.info("Added scan engine [{}].", id);
            } catch (Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to add scan engine.", t);
            }
        }
    } // handleConnection()

    /** ---------------- Private implementation while handling a connection ---------------- **/
    private boolean internalHandleConnection(IConnectSocket conn) throws InterruptedException {
        // Returned on every path, including errors, so a successful pairing still leads to adding
        // the engine even if the connection is later closed.
        boolean alreadyPaired = false;
        try {
            // Extract and canonicalize the address
            IPAddress addr = this.canonicalize(conn.getAddress());
            LoggerConstants.DEFAULT_LOGGER.debug("[{}] Accepted scan engine connection.", addr);
            Certificate expectedCert;

            // tryToPairEngine runs inside this lock, so other register and get calls wait for the
            // handshake. Each read in it is bounded by AUTO_PAIR_TIMEOUT.
            synchronized (m_sync) {

                // Attempt to pair if the connection isn't in the registry. Connections are only in the
                // registry if there exists some client code which is working with this class at present to
                // do something with this connection.
                boolean pair = !m_registeredAddresses.containsKey(addr);
                if (pair) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Unexpected scan engine connection.", addr);
                    // See if we can pair it, if we cannot, this connection will be dropped below
                    alreadyPaired = this.tryToPairEngine(conn, addr);
                }

                // If the address already has a connection queued up then close the one in the queue.
                if (m_connectionQueue.containsKey(addr)) {
                    // At most one connection is queued per address, and the newest one replaces
                    // the older.
                    IConnectSocket socket = m_connectionQueue.remove(addr);
                    socket.close();
                }

                // The pairing process has succeeded.
                if (alreadyPaired) {
                    // The paired engine's certificate becomes the expected one for this address.
                    this.registerAddress(addr, conn.getRemoteCertificate());
                }
                if (alreadyPaired) {
                    this.registerAddress(addr, conn.getRemoteCertificate());
                }

                expectedCert = m_registeredAddresses.get(addr);
            }
            // A null value means the address is either unregistered or registered without a
            // certificate. The lock was released after the read, so registration is checked again.
            if (expectedCert == null) {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Scan engine certificate could not be verified.", addr);
                // Make sure we are still valid after pairing
                synchronized (m_sync) {
                    if (!m_registeredAddresses.containsKey(addr)) {
                        LoggerConstants.DEFAULT_LOGGER.debug("[{}] Address has not been registered.", addr);
                        conn.close();
                        return alreadyPaired;
                    } else {
                        LoggerConstants.DEFAULT_LOGGER.debug("[{}:{}->{}:{}] Enqueuing connection.", addr, conn.getPort(), conn.getLocalAddress(), conn.getLocalPort());
                        m_connectionQueue.put(addr, conn);
                        m_sync.notifyAll();
                        return alreadyPaired;
                    }
                }
            }

            // At this point, expectedCert will be what we expect.
            // The stored value has already been read, so the comparison needs no synchronization.
            X509Certificate cert = conn.getRemoteCertificate();
            // Certificates are compared by their DER encodings, byte for byte.
            byte expectedCertBytes[] = expectedCert.getEncoded();
            byte rcvdCertBytes[] = cert.getEncoded();
            boolean certsEquals = Arrays.equals(expectedCertBytes, rcvdCertBytes);
            // If the certificate does not match the registered certificate for this instance, reject the connection
            if (!certsEquals) {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Scan engine certificate invalid.", addr);
                conn.close();
                return alreadyPaired;
            } else {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Scan engine certificate verified.", addr);
            }

            // The lock was released during the comparison. If the address was unregistered
            // meanwhile, a queued socket would never be taken, so it is closed instead.
            synchronized (this.m_sync) {
                if (!this.m_registeredAddresses.containsKey(addr)) {
                    LoggerConstants.DEFAULT_LOGGER.debug("[{}] Address has not been registered.", addr);
                    conn.close();
                    return alreadyPaired;
                }

                LoggerConstants.DEFAULT_LOGGER.debug("[{}:{}->{}:{}] Enqueuing connection.", addr, conn.getPort(), conn.getLocalAddress(), conn.getLocalPort());
                this.m_connectionQueue.put(addr, conn);
                this.m_sync.notifyAll();
                return alreadyPaired;
            } // sync
        } catch (CertificateEncodingException | IOException e) {
            // The pairing result is still returned, so an engine paired before the error is still
            // added.
            LoggerConstants.DEFAULT_LOGGER.error("Error in scan engine client connection handler.", e);
            return alreadyPaired;
        } // try/catch
    } // internalHandleConnection()

    /**
     * Attempt a pairing process with the scan engine. This will trigger the auto pair handshake.
     * @param conn The connection from the scan engine
     * @param addr The canonical address of the scan engine
     * @return true if the engine was paired, false otherwise
     * @throws NetException
     * @throws IOException
     */
    private boolean tryToPairEngine(IConnectSocket conn, IPAddress addr) throws NetException, IOException {
        // Attempt to auto pair.

        // if we have already paired with this address, don't try again.
        if (this.m_pairedAddressCache.getIfPresent(addr) != null) {
            // Returning false without closing lets the registry check in internalHandleConnection
            // close the connection when the address is unregistered.
            LoggerConstants.DEFAULT_LOGGER.debug("[{}] Address has already been paired, will not try to pair again.", addr);
            return false;
        }
        LoggerConstants.DEFAULT_LOGGER.debug("[{}] Attempting auto pair with shared secret.", addr);

        try {
            // The secret is looked up on every attempt, so a change takes effect at the next
            // connection.
            SharedSecret sharedSecret = this.getCurrentSharedSecret();

            // No shared secret means auto pairing is turned off.
            if (null == sharedSecret) {
                LoggerConstants.DEFAULT_LOGGER.info("[{}] No shared secret configured, rejecting connection.", addr);
                conn.close();
                return false;
            }

            // set a read timeout so a stalled engine cannot block the handshake
            conn.setReadTimeout(ClientConnectionProvider.AUTO_PAIR_TIMEOUT);

            // set up the streams
            DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
            DataInputStream inStream = new DataInputStream(conn.getInputStream());

            // write the version of the auto pair challenge to the stream.
            outStream.writeInt(ClientConnectionProvider.NSC_CHALLENGE_VERSION);

            // The 128-byte challenge size must match the buffer PairingHandler reads.
            byte[] originalChallenge = new byte[128];
            CryptoModes.Mode mode = FIPSMode.getCryptoMode();
            CryptoModes.createSecureRandom(mode).nextBytes(originalChallenge);
            LoggerConstants.DEFAULT_LOGGER.debug("[{}] Sending challenge ...", addr);
            // Wire order from the console: -1, then 128 challenge bytes. The engine replies with
            // -1, its HMAC, and its own 128-byte challenge. The console answers with -1 and an
            // HMAC. PairingHandler must follow the same order.
            outStream.write(originalChallenge, 0, originalChallenge.length);
            outStream.flush();

            // calculate the correct HMAC
            X509Certificate cert = conn.getRemoteCertificate();
            Mac mac = CryptoModes.getMac("HmacSHA256", mode);
            // The HMAC covers the engine's certificate as presented on this connection, so a
            // response computed against a different certificate does not match.
            HMAC ourHMAC = new HMAC(mac, originalChallenge, sharedSecret.getBytes(), cert);
            // read the version (expected to be -1)
            int version = inStream.readInt();
            if(ClientConnectionProvider.NSC_CHALLENGE_VERSION != version) {
                throw new IOException("Unexpected NSE response: " + version);
            }
            // get the HMAC from the stream.
            byte[] challengeResult = this.readBytes(inStream, ourHMAC.getHash().length);

            // The response is read at exactly our HMAC's length (32 bytes for HmacSHA256). A short
            // stream throws and the connection is closed.
            if (ourHMAC.matches(challengeResult)) {
                // read the other challenge that was generated on the scan engine side.
                byte[] challenge2 = this.readBytes(inStream, 128);

                // calculate the second HMAC
                Mac mac2 = CryptoModes.getMac("HmacSHA256", mode);
                // The console proves the secret over the engine's challenge using its own
                // certificate, which PairingHandler checks against the certificate it sees.
                HMAC challengeHMAC2 = new HMAC(mac2, challenge2, sharedSecret.getBytes(), m_consoleCertificate);
                outStream.writeInt(NSC_CHALLENGE_VERSION);
                outStream.write(challengeHMAC2.getHash(), 0, challengeHMAC2.getHash().length);
                outStream.flush();

                // if it succeeds, the engine is now paired
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Successfully paired.", addr);
                // This entry blocks a second auto-pair from this address for 180 s, or until
                // unregisterAddress clears it.
                this.m_pairedAddressCache.put(addr, addr);
                return true;
            } else {
                LoggerConstants.DEFAULT_LOGGER.debug("[{}] Failed to auto pair with challenge response.", addr);
                conn.close();
                return false;
            }

        } catch (Exception e) {
            // Any failure, including a read timeout, closes the connection and reports the engine
            // as not paired.
            LoggerConstants.DEFAULT_LOGGER.debug("Error pairing engine.", e);
            conn.close();
            return false;
        }
    }

    private SharedSecret getCurrentSharedSecret() throws IOException {
        AdminSiloTask<SharedSecret> task = new AdminSiloTask<>("record scan history", SiloID.DEFAULT_SILO_ID, new Callable<SharedSecret>() {
            @Override
            public SharedSecret call() throws Exception {
                return m_administrationService.getCurrentSharedSecret();
            }
        });
        try {
            // Runs synchronously in the default silo. Any failure surfaces as an IOException,
            // which tryToPairEngine turns into a rejected pairing.
            return task.runSynchronously();
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    private EngineID createEngine(final IAddress<?> address, final X509Certificate engineCertificate) throws InterruptedException, ExecutionException {
        LoggerConstants.DEFAULT_LOGGER.debug("[{}] : Attempting to pair engine.", address);
        Callable<EngineID> task = new Callable<EngineID>() {
            @Override
            public EngineID call() throws Exception {
                String addr = address.toString();
                // If an engine is already recorded for this address, null is returned and no
                // engine is created.
                if (null != m_scanEngineService.getScanEngineByAddress(addr, true)) {
                    LoggerConstants.DEFAULT_LOGGER.debug("Engine already exists for address [{}].", addr);
                    return null;
                }

                // The name comes from a reverse lookup, which can block. The JDK returns the IP
                // text when the lookup fails.
                String name = address.inetAddress().getCanonicalHostName();
                LoggerConstants.DEFAULT_LOGGER.debug("Engine host name is [{}].", name);
                ScanEngine engine = new ScanEngine(-1, name, addr, 0);
                engine.setCertificate(engineCertificate);
                return m_scanEngineService.createScanEngine(engine);
            }
        };
        SiloTask<EngineID> siloTask = new SiloTask<>("add-engine", SiloID.DEFAULT_SILO_ID, SystemUserID.SYSTEM_USER_ID, task);
        // run() executes on this thread before get() reads its result.
        siloTask.run();
        return siloTask.get();
    } // createEngine()

    /**** ---------------- Helper utilities ---------------- **/
    private IPAddress canonicalize(IAddress<?> address) {
        return m_canonicalizer.canonicalize(address);
    }

    private byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        // Blocks until exactly length bytes arrive or the read timeout fires. EOFException is
        // thrown if the stream ends first.
        in.readFully(buffer);
        return buffer;
    }
} // class ClientConnectionProvider
