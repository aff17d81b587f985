package com.belbeno.nexpose.policy;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.nsc.asset.endpoint.EndpointID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A summary of a policy check result. These results should be thought of as
 * immutable.
 */
public class PolicyCheckResultSummary
{

    /** the multi tenancy scope of the rule used to create the check result */
    private MultiTenancyScope         m_ruleScope;

    /** the ID of the rule used to create the check result */
    private long                      m_ruleID;

    /** the ID of the scan used to create the check result */
    private ScanID                    m_scanID;

    /** the ID of this object */
    private final PolicyCheckResultID m_policyCheckResultSummaryID;
    /** The type of result */
    private final PolicyCheckResultType  m_policyCheckResultType;
    /** The proof of the result */
    private final String              m_proof;
    /** The ID of the node where this result originated */
    private final NodeID              m_nodeID;
    /** (optional) The end point ID where this result originated */
    private final EndpointID          m_endPointID;
    /** The check result overrides for this result */
    private List<PolicyCheckResultOverride> m_policyCheckResultOverrides = new ArrayList<PolicyCheckResultOverride>();
    /** The port data. If there is no port, just used -1 */
    private int                       m_port = -1;
	/**
	 * These are set after construction. The short constructor leaves site and IP address null and
	 * the port at -1.
	 */
	private SiteID                    m_siteID;
	private String                    m_siteName;
	private String                    m_ipAddress;
	private String                    m_macAddress;
	private Date                      m_scanStartTime;
	private Date                      m_scanStopTime;
	private String                    m_hostname;

    /**
     * Constructs a new instance of a policy check result summary.
     *
     * @throws IllegalArgumentException if the result type or node is null, or if an inferred
     *         result id is given for a result that is not N/A
     * @param policyCheckResultType
     * @param proof
     * @param node the node where this result originated
     * @param endPoint the (optional) end point id where this result originated
     */
    public PolicyCheckResultSummary(PolicyCheckResultType policyCheckResultType, String proof, NodeID node, EndpointID endPoint, long resultID)
    {
        if (policyCheckResultType == null)
        {
            throw new IllegalArgumentException("Result type cannot be null.");
        }
        if (node == null)
        {
            throw new IllegalArgumentException("Node ID cannot be null.");
        }
        // proof is allowed to be null

        m_policyCheckResultType = policyCheckResultType;
        m_proof = proof;
        m_nodeID = node;
        m_endPointID = endPoint;

        // The value -1 marks an inferred result, and only NOT_APPLICABLE may carry it. For
        // example, a failed result with ID -1 throws.
        if (resultID == PolicyCheckResultID.INFERRED_RESULT_ID)
        {
            // Inferred result ids can only be used with N/A results
            if (!policyCheckResultType.equals(PolicyCheckResultType.NOT_APPLICABLE))
            {
                throw new IllegalArgumentException("An inferred result id can only be assigned to N/A results");
            }
        }

        m_policyCheckResultSummaryID = new PolicyCheckResultID(resultID);

    }

    /**
     * Constructs a new instance of a policy check result summary that includes port/site.
     *
     * @throws IllegalArgumentException if the result type or node is null, or if an inferred
     *         result id is given for a result that is not N/A
     * @param policyCheckResultType
     * @param proof
     * @param node the node where this result originated
     * @param endPoint the (optional) end point id where this result originated
     */
    public PolicyCheckResultSummary(PolicyCheckResultType policyCheckResultType, String proof, NodeID node, EndpointID endPoint,
    		int endpointPort, SiteID siteID, String siteName, String ipAddress,
    		long resultID)
    {
        // Same checks as the short constructor, plus port, site and address. Callers pass -1 for
        // no port.
        if (policyCheckResultType == null)
        {
            throw new IllegalArgumentException("Result type cannot be null.");
        }
        if (node == null)
        {
            throw new IllegalArgumentException("Node ID cannot be null.");
        }


        m_policyCheckResultType = policyCheckResultType;
        m_proof = proof;
        m_nodeID = node;
        m_endPointID = endPoint;

        m_port = endpointPort;
        m_siteID=siteID;
        m_siteName = siteName;
        m_ipAddress = ipAddress;

        // The same inferred-ID rule applies: -1 is accepted only with NOT_APPLICABLE.
        if (resultID == PolicyCheckResultID.INFERRED_RESULT_ID)
        {
            // Inferred result ids can only be used with N/A results
            if (!policyCheckResultType.equals(PolicyCheckResultType.NOT_APPLICABLE))
            {
                throw new IllegalArgumentException("An inferred result id can only be assigned to N/A results");
            }
        }

        m_policyCheckResultSummaryID = new PolicyCheckResultID(resultID);

    }

    /**
     * Returns the ID of this object.
     *
     * @return the id. Should not be null.
     */
    public PolicyCheckResultID getID()
    {
        return m_policyCheckResultSummaryID;
    }

    /**
     * Returns the type property.
     *
     * @return the policyCheckResultType.
     */
    public PolicyCheckResultType getPolicyCheckResultType()
    {
        return m_policyCheckResultType;
    }

    /**
     * Returns the proof property.
     *
     * @return the Proof.
     */
    public String getProof()
    {
        return m_proof;
    }

    /**
     * Adds a new property to our list of overrides. The override's ID must
     * match our ID
     *
     * @param override the override to add. Cannot be null
     */
    public void addPolicyCheckResultOverride(PolicyCheckResultOverride override)
    {
        if (override == null)
        {
            throw new IllegalArgumentException("The policy check result override cannot be null");
        }
        PolicyCheckResultID overrideResultId = override.getPolicyCheckResultID();
        // The override must carry exactly this summary's ID; null, -1 or any other ID is rejected.
        // An override built on this summary passes, since its ID is read from the summary.
        if (overrideResultId == null ||
            overrideResultId.isInferredResult() ||
            !overrideResultId.equals(m_policyCheckResultSummaryID))
        {
            // Both branches are Long, so a null ID prints as "null" in the message instead of
            // being unboxed.
            Long invalidId = (overrideResultId == null) ? null : (Long)overrideResultId.getID();
            throw new IllegalArgumentException("Cannot add a check result override with a value of " + invalidId + " for a result summary id of " + m_policyCheckResultSummaryID.getID());
        }

        // Duplicates are not checked, so the same override can be added twice.
        m_policyCheckResultOverrides.add(override);
    }

    /**
     * Sets the <tt>PolicyCheckResultOverride</tt> that are associated with
     * this <tt>PolicyCheckResultSummary</tt>.
     *
     * @param overrides
     */
    public void setPolicyCheckResultOverrides(List<PolicyCheckResultOverride> overrides)
    {
        if (overrides == null)
        {
            throw new IllegalArgumentException("Policy check result overrides cannot be null.");
        }
        // The caller's list is kept as is, not copied. Later changes to it show through, and
        // addPolicyCheckResultOverride writes into it.
        m_policyCheckResultOverrides = overrides;
    }


    /**
     * Gets an unmodifiable view of this object's override list. Cannot be null.
     */
    public List<PolicyCheckResultOverride> getPolicyCheckResultOverrides()
    {
        // Read-only view over the live list, so it reflects overrides added later.
        return Collections.unmodifiableList(m_policyCheckResultOverrides);
    }

    /**
     * Returns the nodeID property.
     *
     * @return the NodeID.
     */
    public NodeID getNodeID()
    {
        return m_nodeID;
    }

    /**
     * Returns the endPointID property.
     *
     * @return the EndPointID. May be null.
     */
    public EndpointID getEndPointID()
    {
        return m_endPointID;
    }


    /**
     * Returns the portNumber property.
     *
     * @return the Port.
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * Returns the siteID property.
     *
     * @return the SiteID.
     */
    public SiteID getSiteID()
    {
        return m_siteID;
    }

    /**
     * Returns the siteName property.
     *
     * @return the SiteName.
     */
    public String getSiteName()
    {
        return m_siteName;
    }

    /**
     * Returns the IP Address (nodes).
     *
     * @return the IP Address
     */
    public String getIPAddress()
    {
    	return m_ipAddress;
	}

	public void setMacAddress(String macAddress)
    {
    	m_macAddress = macAddress;
	}

    /**
     * Returns the MAC address (nodes).
     *
     * @return
     */
    public String getMacAddress()
    {
    	return m_macAddress;
	}

    public void setScanStartTime(Date scanStartTime)
    {
    	m_scanStartTime = scanStartTime;
	}

    /**
     * Returns the scan start time of the node.
     *
     * @return
     */
    public Date getScanStartTime()
    {
    	return m_scanStartTime;
	}

    public void setScanStopTime(Date scanStopTime)
    {
    	m_scanStopTime = scanStopTime;
	}

    /**
     * Returns the scan stop time of the node.
     *
     * @return
     */
    public Date getScanStopTime()
    {
    	return m_scanStopTime;
	}

    public void setHostname(String hostname)
    {
    	m_hostname = hostname;
	}

    /**
     * Returns the hostname of the node.
     *
     * @return
     */
    public String getHostname()
    {
    	return m_hostname;
	}

    /** get the ID of the rule this check result originated from */
    public long getRuleID()
    {
        // This is 0 until setRuleID is called.
        return m_ruleID;
    }

    /** get the rule's multi-tenancy scope */
    public MultiTenancyScope getRuleScope()
    {
        return m_ruleScope;
    }

    /** The ID of the scan used to create the check result. */
    public ScanID getScanID()
    {
        return m_scanID;
    }

    /** the ID of the rule this check result originated from */
    public void setRuleID(long ruleID)
    {
        m_ruleID = ruleID;
    }

    /** the rule's multi-tenancy scope */
    public void setRuleScope(MultiTenancyScope ruleScope)
    {
        m_ruleScope = ruleScope;
    }

    /** The ID of the scan used to create the check result. */
    public void setScanID(ScanID scanID)
    {
        m_scanID = scanID;
    }

    /**
     * Checks for object equality.
     *
     * @param obj
     * @return true if equals
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof PolicyCheckResultSummary))
        {
            return false;
        }
        PolicyCheckResultSummary other = (PolicyCheckResultSummary) obj;
        // Equality uses result type, proof, node and port. The result ID, endpoint, site and
        // address are not compared.
        if (!m_policyCheckResultType.equals(other.m_policyCheckResultType))
        {
            return false;
        }
        if (m_proof == null ? other.m_proof != null : !m_proof.equals(other.m_proof))
        {
            return false;
        }
        if (!m_nodeID.equals(other.m_nodeID))
        {
            return false;
        }
        if (m_port != other.m_port)
        {
        	return false;
        }

        // Overrides are not compared.
        return true;

    }

    /**
     * Generates a hashcode.
     *
     * @return the hashcode
     */
    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_policyCheckResultType);
        builder.append(m_proof);
        builder.append(m_nodeID);
        builder.append(m_port);
        return builder.toHashCode();
    }

    /**
     * Inner class used to wrap the long primary key
     */
    public static class PolicyCheckResultID extends TypeSafeLongID
    {
        /** Inferred results have a primary key value of -1. */
        public static final long INFERRED_RESULT_ID = -1;

        /**
         * Create a new policy check result ID
         *
         * @param id may be null
         */
        public PolicyCheckResultID(Long id)
        {
            // A null ID is accepted.
            super(id);
        }

        /**
         * NA results created from inference have no ID assigned and are treated like real NA results.
         * They should be used sparingly.
         *
         * @return true if this is an inferred result
         */
        public boolean isInferredResult()
        {
            return getID().equals(INFERRED_RESULT_ID);
        }

        /**
         * Checks for object equality. Inherits off of the LongID class.
         *
         * @param obj
         * @return true if equals
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof PolicyCheckResultID))
            {
                return false;
            }
            // Only another PolicyCheckResultID can match. The value comparison is left to the base
            // class.
            return super.equals((PolicyCheckResultID) obj);
        }
    }

}
