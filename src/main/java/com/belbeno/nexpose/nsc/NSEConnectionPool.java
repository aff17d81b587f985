package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A simple connection pool for NSE Connections. This implementation can handle an indeterminant amount of connections
 * for a given engine ID.
 *
 */
public class NSEConnectionPool implements Runnable
{
    /** Name associated to the pool. Used for logging and such. */
    private final String m_poolName;
    /** The factory that creates NSEConnections. */
    private final INSEConnectionFactory m_provider;
    /** The idle time before connections are closed. */
    private final long m_idleMilliSeconds;
    /** The reaper thread that will close idle connections. */
    private final Thread m_nseConnThread;
    
    /** The connections available for use. */
    private final LinkedBlockingDeque<NSEConnection> m_connections;
    /** The connections that are in use. */
    private final ConcurrentLinkedQueue<NSEConnection> m_borrowedConnections;
    
    /** Controls the reaper thread and determines if it should sleep indefinitely or attempt a timed sleep. */
    private boolean m_waitIndefinite = true;
    /** The amount of time connection requests should wait for an available connection. */
    private int m_waitForAvailConnection = 0;
    /** Limits the number of concurrent borrowConnection() calls. Null if flood control is not activated. */
    private Semaphore m_borrowControl;
    /** Indicates if the pool reaper has been notified of an available connection. */
    private boolean m_reaperNotified = false;
    
    
    
    /**
     * Constructor for creating a pool.
     * @param connProvider     the connection factory. Not null.
     * @param idleSeconds      the number of seconds before idle connections should be automatically closed. > 0.
     * @param poolName         the name of the pool, used for logging and such.
     * @throws IllegalArgumentException if the connection factory is null, or non-positive idleSeconds is given.
     */
    public NSEConnectionPool(final INSEConnectionFactory connProvider, final long idleSeconds, final String poolName)
    {
        if (connProvider == null)
            throw new IllegalArgumentException("Connection factory cannot be null.");
        if (idleSeconds <= 0)
            throw new IllegalArgumentException("Idle seconds must be positive.");
        
        m_poolName = poolName + "-pool";
        m_provider = connProvider;
        // Converts to milliseconds; for example, 300 seconds becomes 300000.
        m_idleMilliSeconds = idleSeconds * 1000;
        m_borrowedConnections = new ConcurrentLinkedQueue<>();
        m_connections = new LinkedBlockingDeque<>();
        // Create and start the background reaper thread
        m_nseConnThread = new Thread(this, m_poolName + "-reaper");
        // The reaper runs from construction until close() interrupts it.
        m_nseConnThread.start();
    }

    
    /**
     * This allows for more control in how many callers should be allowed to acquire connections using 
     * borrowConnection(). There are times where a high volume of scan requests to a single engine can flood and slow 
     * the console server (i.e. out of memory, high cpu, I/O, hung server, etc). Using this the allows the pool to 
     * throttle the given max amount of borrowConnection() calls, effectively controlling how many connections can be 
     * attempted and used concurrently.
     *  
     * @param maxAllowed the maximum amount of callers to allow at a time using borrowConnection(). > 0.
     * @throws IllegalArgumentException if maxAllowed <= 0.
     * @throws IllegalStateException if flood control is already activated.
     */
    public void activateFloodRequestControl(final int maxAllowed)
    {
        if (maxAllowed <= 0)
            throw new IllegalArgumentException("Limit value must be positive.");
        
        if (m_borrowControl != null)
            throw new IllegalStateException("Flood control is already activated.");
        
        // The semaphore is fair, so blocked callers receive permits in arrival order.
        m_borrowControl = new Semaphore(maxAllowed, true);
    }
    
    
    /**
     * Set the time in seconds for how long connections should wait for an available connection before creating a
     * new connection.
     * 
     * @param seconds the time in seconds to wait for an available connection. >= 0. 
     *        0 means do not wait at all.
     * @throws IllegalArgumentException if the given waitTime is < 0.
     */
    public void setWaitForConnection(final int seconds)
    {
        if (seconds < 0)
            throw new IllegalArgumentException("Wait time cannot be negative.");
        m_waitForAvailConnection = seconds;
    }
    
    
    /**
     * Adds an existing connection to the pool. This should only be used for situations where there is already an 
     * existing connection that needs to be managed by the pool. The given connection will get validated.
     * 
     * @param connection the connection to add. Not null.
     * @throws IllegalArgumentException     if the connection is null, closed, or already exists in the pool.
     */
    public void addConnection(final NSEConnection connection)
    {
        if (connection == null)
            throw new IllegalArgumentException("The connection cannot be null.");
        if (connection.isClosed())
            throw new IllegalArgumentException("The connection is already closed.");
        if (m_connections.contains(connection) || m_borrowedConnections.contains(connection))
            throw new IllegalArgumentException("Cannot add a connection that already exists in the pool.");
        
        // push puts the connection at the head of the deque. borrowConnection polls from the head,
        // so the most recently added connection is reused first, while the reaper works from the
        // tail.
        m_connections.push(connection);
    }
    
    
    /**
     * Fetches an available connection from the pool. If there are no available connections (i.e. they are all already 
     * used), then a new connection will be created.
     * 
     * Note: 
     *    1) This caller may block for a while if there is a permitted limit of connections in use and none are available.
     *    2) Whatever connection is acquired must be returned to the pool using ReturnConnection().
     *  
     * @return NSEConnection the connection acquired. Not null.
     * @throws IOException if there was a problem creating a new connection. 
     */
    public NSEConnection borrowConnection() throws IOException
    {
        NSEConnection conn = null;
        boolean permitAcquired = false;
        
        // See if the semaphore for the connections in use hasn't been exceeded
        if (m_borrowControl != null)
        {
            try
            {
                // Blocks with no timeout until a permit is free. An interrupt lets the caller
                // continue without a permit.
                m_borrowControl.acquire();
                permitAcquired = true;
            }
            catch (InterruptedException e)
            {
                // Notify, proceed w/o getting a permit
                LoggerConstants.DEFAULT_LOGGER.debug("Borrow permit wait was interrupted, attempting to grab connection immediately", e);
            }
        }
        
        // The permit covers only this block and is released before the connection is handed out.
        // Flood control therefore limits concurrent borrow attempts, not the number of connections
        // in use.
        try
        {
            // Try to grab an existing connection, waiting up to the configured time for one to become available.
            try
            {
                // With a nonzero wait, poll blocks only when the pool already tracks connections
                // that could come back. An empty pool goes straight to creating a new one. With a
                // zero wait, poll returns at once.
                if (m_waitForAvailConnection == 0 || (!m_connections.isEmpty() || !m_borrowedConnections.isEmpty()))
                {
                    // Returns null on timeout, which leads to creating a new connection.
                    conn = m_connections.poll(m_waitForAvailConnection, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e)
            {
                LoggerConstants.DEFAULT_LOGGER.debug("Error detected in waiting for an available connection.", e);
            }
            
            if (conn == null) 
            {
                // No available or valid connections, create a new one
                conn = m_provider.createNSEConnection(m_poolName);
            }
        }
        finally
        {
            // Release the permit that is being used to control excessive calls
            if (permitAcquired)
                m_borrowControl.release();
        }
        
        // Guards against the factory returning null.
        if (conn == null)
        {
            throw new IOException("Unable to obtain connection to scan engine.");
        }
        
        // Move the given connection to the in-use queue
        m_borrowedConnections.add(conn);

        // Wake up the reaper thread if it's waiting indefinitely
        wakeUpReaper();

        // The caller now owns this connection until it is passed to returnConnection,
        // invalidateConnection or reconnect.
        return conn;
    }
    
    
    /**
     * Returns an unused connection that was obtained via BorrowConnection(). If the connection is still alive, then it
     * is moved back into the pool of connections for re-use.
     * 
     * @param conn the connection being returned. 
     *             1) Ignored if null.
     *             2) Immediately closed if it wasn't borrowed from this pool.
     */
    public void returnConnection(final NSEConnection conn)
    {
        // A null return is a no-op and does not wake the reaper.
        if (conn == null)
            return;
        
        // Don't allow the caller to return an unknown connection
        if (!m_borrowedConnections.contains(conn))
        {
            // A connection not tracked as borrowed, such as one dropped by clear() or
            // invalidateConnection(), is closed instead of pooled.
            conn.closeConnection();
            return;
        }
        
        // Remove the connection from the in-use collection
        m_borrowedConnections.remove(conn);
        
        // Return the connection if it is still open
        if (!conn.isClosed())
        {
            // Closed connections are simply dropped; they are already gone from the borrowed set.
            m_connections.push(conn);
        }
        
        // Wake up the reaper thread if it's waiting indefinitely
        wakeUpReaper();
    }
    
    
    /**
     * Create a new connection from a connection that has experienced some kind of lost or timeout. After establishing 
     * a new NSEConnection using the factory, this newly created connection replaces the old one in the borrowed 
     * connection pool. <p><b>The given old connection is removed!</b></>
     * 
     * <p>This is used when a caller detects that a particular connection has invalidated. This typically can happen 
     * when a connection is used for a very long time and eventually the connection times out. It can be dangerous 
     * to keep using the connection. Reconnecting takes care of all this.</p>
     *
     * @param oldConnection the old connection to create a new connection from. Not null.
     * @param effect        the exception that was the cause for the reconnection. May be null.
     * @return              the newly borrowed connection.
     * @throws IllegalArgumentException if the old connection is null.
     * @throws IOException              if a connection is unable to be created.
     */
    public NSEConnection reconnect(final NSEConnection oldConnection, final Throwable effect) throws IOException
    {
        if (oldConnection == null)
            throw new IllegalArgumentException("Connection used to reconnect cannot be null.");
        
        // Remove and close the old connection
        invalidateConnection(oldConnection);
        
        if (effect != null)
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Connection lost: " + effect.getMessage(), effect);
        }
        
        LoggerConstants.DEFAULT_LOGGER.debug("Attempting to reconnect with the engine for " + m_poolName);
        
        // Create a new connection and return it
        final NSEConnection newConn = m_provider.createNSEConnection(m_poolName);
        // The replacement is tracked as borrowed, so the caller must return it like any other
        // borrowed connection.
        m_borrowedConnections.add(newConn);
        return newConn;
    }
    
    
    /**
     * Closes down and removes the given connection from the pool. This is useful for invalidating and removing 
     * connections that have had some kind of exception or issue. The given connection does not necessarily need to be 
     * used at all from the pool.
     *
     * @param connection the connection to invalidate and remove. Not null.
     * @throws IllegalArgumentException if the connection is null.
     */
    public void invalidateConnection(final NSEConnection connection)
    {
        // Fail-fast if the caller is passing in a bad connection
        if (connection == null)
            throw new IllegalArgumentException("Connection cannot be null.");
        
        // Remove, then close the connection
        m_borrowedConnections.remove(connection);
        // Removes the connection from both collections, so this works whether the connection was
        // idle, borrowed or neither.
        m_connections.remove(connection);
        connection.closeConnection();
    }
    
    
    /**
     * Closes down and clears all the connections in the pool.
     * Note: implicitly 'un-borrows' all borrowed connections.
     */
    public void clear()
    {
        // Only idle connections are closed here. Borrowed ones are forgotten, so returning one
        // later closes it instead of pooling it.
        NSEConnection conn = m_connections.poll();
        while (conn != null)
        {
            conn.closeConnection();
            conn = m_connections.poll();
        }
        
        // Forget all borrowed connections without closing them
        m_borrowedConnections.clear();
    }
    
    
    /**
     * Closes the pool.
     */
    public void close()
    {
        // Close all the connections
        clear();
        
        // Stop the background reaper thread.
        m_nseConnThread.interrupt();
    }
    
    
    /**
     * Gets the amount of idle connections. This does <b>NOT</b> include the connections that were borrowed.
     * 
     * @return int the amount of connections currently in the pool.
     */
    public int getNumberIdleConnections()
    {
        // ConcurrentLinkedQueue.size() walks the queue and is not exact while other threads change
        // it.
        return m_connections.size();
    }
    
    
    /**
     * Gets the total amount of <b>all</b> connections, including idle and borrowed connections from the pool.
     * 
     * @return int the total amount of connections.
     */
    public int getTotalConnections()
    {
        // The two sizes are read separately, so under concurrent borrow and return the sum is only
        // an estimate.
        return m_borrowedConnections.size() + m_connections.size();
    }

   
    /**
     * Gets the amount of active (borrowed) connections that are in use.
     * 
     * @return int the total amount of active connections.
     */
    public int getActiveNumberConnections()
    {
        return m_borrowedConnections.size();
    }
    
    
    /**
     * Returns if the flood control on borrow() was turned on, <code>true</code>,
     * or not, <code>false</code>.
     * 
     * @return boolean indicating if the control is on.
     */
    public boolean isFloodControlOn()
    {
        return m_borrowControl != null;
    }
    
    
    /**
     * Returns the current time in seconds that connections should wait for an available connection. 
     * 
     * @return int the amount of time to wait in seconds
     */
    public int getConnectionWaitTime()
    {
        return m_waitForAvailConnection;
    }
    
    
    @Override
    public String toString()
    {
        return m_poolName;
    }
    
    
    /**
     * This reaper thread is responsible for closing idle connections in a connection pool.
     */
    @Override
    public void run()
    {
        final Thread currThread = Thread.currentThread();
        // The loop ends when close() interrupts the thread. An interrupt during wait() exits
        // through the catch below.
        while (!currThread.isInterrupted())
        {
            synchronized (this)
            {
                try
                {
                    // Determine the sleep time. Sleep indefinitely until the reaper or other connection user wakes this
                    // reaper thread up when there are no more connections.
                    if (m_connections.isEmpty() && m_borrowedConnections.isEmpty())
                    {
                        // This loop guards against spurious wake-ups. wait() releases the monitor,
                        // which lets wakeUpReaper take it and notify.
                        while (m_connections.isEmpty() && m_borrowedConnections.isEmpty())
                        {
                            LoggerConstants.DEFAULT_LOGGER.debug(m_poolName + " has no more connections (sleeping)...");
                            // Tells wakeUpReaper that a notify is needed to get this thread out of
                            // the untimed wait.
                            m_waitIndefinite = true;
                            wait();
                        }
                    }
                    else
                    {
                        // While waiting on a timer, borrow and return calls skip the notify.
                        m_waitIndefinite = false;
                        final long start = System.currentTimeMillis();

                        // This amount of time is a best-estimate to attempt to do pool maintenance
                        long waitTime = m_idleMilliSeconds;
                        // Notes on wait():
                        //    1) Wait loop mainly needed for spurious wake-ups.
                        //    2) We only care when we get the lock back.
                        long actualWaitTime;
                        // The wait is cut short if a notify from an earlier untimed wait left
                        // m_reaperNotified set.
                        while ((actualWaitTime = System.currentTimeMillis() - start) < waitTime && !m_reaperNotified)
                        {
                            // Calculate the remainder of the waiting time based off the current wakeup
                            long diff = m_idleMilliSeconds - actualWaitTime;
                            // This holds because the loop condition keeps actualWaitTime below
                            // m_idleMilliSeconds.
                            assert diff > 0;
                            // Waits only for the remaining time. For example, with a 60000 ms idle
                            // time and a spurious wake at 20000 ms, it waits 40000 ms more.
                            wait(diff);
                        }
                        // Reset
                        m_reaperNotified = false;
                    }
    
                    // Check the available connections for expired connections that should be closed.
                    final Iterator<NSEConnection> connIter = m_connections.descendingIterator();
                    // Scans from the tail, where the oldest pushed connections sit. It stops at
                    // the first connection that closeExpiredConnection does not close, treating
                    // every connection nearer the head as newer.
                    while (connIter.hasNext())
                    {
                        // Close the connection if it has idled for too long, then remove it from the pool.
                        final NSEConnection connection = connIter.next();
                        if (connection.closeExpiredConnection(m_idleMilliSeconds))
                        {
                            LoggerConstants.DEFAULT_LOGGER.debug("Closing expired idle connection for {}.", m_poolName);
                            connIter.remove();
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // Shut down nicely.
                    LoggerConstants.DEFAULT_LOGGER.debug("Shutting down NSE connection pool: {}.", m_poolName);
                    // Leaves the run loop. Remaining idle connections are left for clear() to
                    // close.
                    break;
                }
            }
        }
    }
    
    
    /**
     * Wakes up the reaper thread if it's currently waiting indefinitely. This is called when a connection is
     * borrowed or returned.
     */
    private void wakeUpReaper()
    {
        // Wake up the background reaper thread only if it's waiting indefinitely, to avoid unnecessary interruptions
        // of its timed wait for pool maintenance.
        if (m_waitIndefinite)
        {
            // notify wakes the single reaper thread blocked in wait() on this pool.
            synchronized (this)
            {
                // The flag also ends the timed wait in run() if the reaper has already moved on to
                // it.
                m_reaperNotified = true;
                notify();
            }
        }
    }
}
