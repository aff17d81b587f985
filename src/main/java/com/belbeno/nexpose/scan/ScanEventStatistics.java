/*
 * Tallies scan events into counters: node network responses by status, node start and completion
 * counts, and vulnerability check results by status. Results with one of the three vulnerable
 * statuses are bucketed by severity into ten-slot arrays, with each severity looked up through the
 * vulnerability manager taken from the content service registry when the object is built.
 * getVulnerabilityCount then sums chosen arrays from a minimum severity upward, while the getters
 * expose each raw counter.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.jess.scan.jess.IScanEventAdapter;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.scan.log.record.types.NodeNetworkResponseStatus;

/**
 * Collects statistics from scan events.
 * 
 * @see IScanEventAdapter
 */
public class ScanEventStatistics implements IScanEventAdapter
{
   private int m_liveNodeCount                 =  0;
   private int m_deadNodeCount                 =  0;
   private int m_filteredNodeCount             =  0;
   private int m_unresolvedNodeCount           =  0;
   private int m_unknownNodeCount              =  0;
   private int m_nodeStartedCount              =  0;
   private int m_nodeCompletedCount            =  0;
   /**
    * Slot i holds the count for severity i+1, so severities 1 through 10 are tracked. Any other
    * severity is dropped by incrementVulnerabilityCounters and shows up in no tally.
    */
   private int [] m_vulnerabilityExploitCounters  =  new int [10];
   private int [] m_vulnerableVersionCounters  =  new int [10];
   private int [] m_vulnerablePotentialCounters  =  new int [10];
   private int m_notVulnerableExploitCount     =  0;
   private int m_notVulnerableVersionCount     =  0;
   private int m_vulnerabilityErrorCount       =  0;
   private int m_skippedDoSCount               =  0;
   private int m_skippedOrDisabledCount        =  0;
   
   private int m_unknownCount                  =  0;
   
   /**
    * Resolved in the field initializer, so the content service registry must already be usable
    * when this object is constructed.
    */
   private VulnerabilityManager m_vulnerabilityManager = ContentServiceRegistryFactory.get( IContentServiceRegistry.class ).getVulnerabilityManager();
   
   public int getLiveNodeCount()
   {
      return m_liveNodeCount;
   }
   public int getDeadNodeCount()
   {
      return m_deadNodeCount;
   }
   public int getFilteredNodeCount()
   {
      return m_filteredNodeCount;
   }
   public int getUnresolvedNodeCount()
   {
      return m_unresolvedNodeCount;
   }
   public int getUnknownNodeCount()
   {
      return m_unknownNodeCount;
   }
   public int getStartedNodeCount()
   {
      return m_nodeStartedCount;
   }
   public int getCompletedNodeCount()
   {
      return m_nodeCompletedCount;
   }
   /**
    * Returns the stored array itself, so writing into the result changes the counts seen by
    * getVulnerabilityCount.
    */
   public int[] getVulnerableExploitCounters()
   {
      return m_vulnerabilityExploitCounters;
   }
   public int[] getVulnerableVersionCounters()
   {
      return m_vulnerableVersionCounters;
   }
   public int[] getVulnerablePotentialCounters()
   {
      return m_vulnerablePotentialCounters;
   }
   public int getNotVulnerableExploitCount()
   {
      return m_notVulnerableExploitCount;
   }
   public int getNotVulnerableVersionCount()
   {
      return m_notVulnerableVersionCount;
   }
   public int getVulnerabilityErrorCount()
   {
      return m_vulnerabilityErrorCount;
   }
   public int getSkippedDoSCount()
   {
      return m_skippedDoSCount;
   }
   public int getSkippedDisabledCount()
   {
      return m_skippedOrDisabledCount;
   }
   public int getUnknownCount()
   {
      return m_unknownCount;
   }

   /**
    * @param severity
    *       The minimum severity to count, 0 means all severities.
    *       
    * @return
    *       A count of vulnerabilities
    */
   public int getVulnerabilityCount( int severity, boolean exploits, boolean versions, boolean potentials )
   {
      int count  =  0;
      // Severity 0 and severity 1 both start at index 0 and so count everything. Severity 5 starts
      // at index 4 and sums severities 5 through 10. Any severity above 10 starts past the end, so
      // the loops add nothing and the result is 0.
      int const_severity = severity == 0 ? 0 : severity-1;
      
      // The three flags are independent. With all three set, the same severity range is summed
      // from each array and the totals are added together.
      if ( exploits )
      {
         for ( int i  =  const_severity; i < m_vulnerabilityExploitCounters.length; i++ )
         {
            count +=  m_vulnerabilityExploitCounters [ i ];
         }
      }

      if ( versions )
      {
         for ( int i  =  const_severity; i < m_vulnerableVersionCounters.length; i++ )
         {
            count +=  m_vulnerableVersionCounters [ i ];
         }
      }

      if ( potentials )
      {
         for ( int i  =  const_severity; i < m_vulnerablePotentialCounters.length; i++ )
         {
            count +=  m_vulnerablePotentialCounters [ i ];
         }
      }

      return count;
   }
   
   public void addNode( NodeNetworkResponseStatus state )
   {
      switch ( state )
      {
         case ALIVE:
            m_liveNodeCount++;
            break;
         case DEAD:
            m_deadNodeCount++;
            break;
         case FILTERED:
            m_filteredNodeCount++;
            break;
         case UNRESOLVED:
            m_unresolvedNodeCount++;
            break;
          // Excluded nodes are deliberately matched here so that they do not fall through to the
          // unknown counter below.
          case EXCLUDED:
             //not tracked anywhere
             break;
         // Catches every status not listed above, including any values added to the enum later.
         default:
            m_unknownNodeCount++;
      }
   }
   
   public void addNodeStarted()
   {
      m_nodeStartedCount++;
   }
   
   public void addNodeCompleted()
   {
      m_nodeCompletedCount++;
   }
   
   public void addVulnerabilityCheck( VulnerabilityCheckResult checkResult )
   {
      switch ( checkResult.getStatus() )
      {
         case NOT_VULNERABLE:
            // Not-vulnerable results feed the counter that getNotVulnerableExploitCount reports.
            m_notVulnerableExploitCount++;
            break;
         case VULNERABLE_EXPL:
            incrementVulnerabilityCounters( m_vulnerabilityExploitCounters, getSeverity( checkResult ) );
            break;
         case VULNERABLE_POTENTIAL:
            incrementVulnerabilityCounters( m_vulnerablePotentialCounters, getSeverity( checkResult ) );
            break;
         case VULNERABLE_VERS:
            incrementVulnerabilityCounters( m_vulnerableVersionCounters, getSeverity( checkResult ) );
            break;
         // SKIPPED_VERS results feed the counter that getNotVulnerableVersionCount reports, not a
         // skipped counter.
         case SKIPPED_VERS:
            m_notVulnerableVersionCount++;
            break;
         case SKIPPED_DOS:
            m_skippedDoSCount++;
            break;
         case UNEXPECTED_ERR:
            m_vulnerabilityErrorCount++;
            break;
         case SKIPPED_DISABLED:
            m_skippedOrDisabledCount++;
            break;
         default:
            m_unknownCount++;
      }
   }
   
   private int getSeverity( VulnerabilityCheckResult checkResult)
   {
      // Requires the assessment ID to be a VulnerabilityNaturalID, otherwise the cast throws
      // ClassCastException. A severity lookup happens only for the three vulnerable statuses.
      VulnerabilityNaturalID nid = ( VulnerabilityNaturalID )checkResult.getAssessmentID();
      return m_vulnerabilityManager.getVulnerability(nid).getVulnerabilitySeverity();
   }
   
   private void incrementVulnerabilityCounters( int[] counters, int severity )
   {
      // For example, severity 7 increments counters[6]. Severity 0 or 11 fails the range test and
      // is silently ignored rather than throwing.
      if (severity >= 1 && severity <= counters.length)
      {
         counters[severity-1]++;
      }
   }
}
