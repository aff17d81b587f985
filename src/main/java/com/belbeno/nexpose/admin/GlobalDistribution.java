/*
 * Value object for a global distribution: its ID, destination host and port, and sender, set in
 * the constructor and never changed. equals and hashCode cover all four fields. GLOBAL_SMTP_ID is
 * ID 1, built once in the static initializer.
 */
package com.belbeno.nexpose.admin;

/**
 * Represents the configuration for the global distribution settings.
 *
 */
public class GlobalDistribution {

  /**
   * The ID of the only global distribution configuration.
   */
  public static GlobalDistributionID GLOBAL_SMTP_ID;

  static {
    GLOBAL_SMTP_ID = new GlobalDistributionID(1);
  }

  private GlobalDistributionID m_distributionID;
  private String m_destinationHost;
  private int m_destinationPort;
  private String m_sender;

  public GlobalDistribution(final GlobalDistributionID distributionID, final String server,
                            final int port, final String sender) {
    m_distributionID = distributionID;
    m_destinationHost = server;
    m_destinationPort = port;
    m_sender = sender;
  }

  public GlobalDistributionID getDistributionID() {
    return m_distributionID;
  }

  public String getDestinationHost() {
    return m_destinationHost;
  }

  public int getDestinationPort() {
    return m_destinationPort;
  }

  public String getSender() {
    return m_sender;
  }

  /**
   * Compares the port first because it is a primitive. The ID, host and sender are dereferenced
   * directly, so an instance holding a null in any of them throws NullPointerException here.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GlobalDistribution that = (GlobalDistribution) o;

    if (m_destinationPort != that.m_destinationPort) return false;
    if (!m_distributionID.equals(that.m_distributionID)) return false;
    if (!m_destinationHost.equals(that.m_destinationHost)) return false;
    return m_sender.equals(that.m_sender);

  }

  @Override
  public int hashCode() {
    // Folds the same four fields as equals with the multiplier 31, so equal instances hash alike.
    // For example, ID hash h and port 25 contribute 31·(31·h + host hash) + 25 before the sender
    // is folded in.
    int result = m_distributionID.hashCode();
    result = 31 * result + m_destinationHost.hashCode();
    result = 31 * result + m_destinationPort;
    result = 31 * result + m_sender.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Prints the raw numeric ID rather than the ID object.
    return "GlobalDistribution{" +
            "m_distributionID=" + m_distributionID.getID() +
            ", m_destinationHost='" + m_destinationHost + '\'' +
            ", m_destinationPort=" + m_destinationPort +
            ", m_sender='" + m_sender + '\'' +
            '}';
  }
}
