/*
 * Collects the distinct node IDs the policy synopsis check flagged, for its fix step to use.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.HashSet;
import java.util.Set;

public class PolicySynopsisResult extends DiagTestResult {

    protected Set<NodeID> m_nodes = new HashSet<>();
    
    public PolicySynopsisResult(IDiagTest<?> test) {
    	super(test);
    }
    
    public void addNode(NodeID id) {
    	// Null IDs are dropped, and repeats collapse in the hash set.
    	if (id != null)
    		m_nodes.add(id);
    }
    
    public Set<NodeID> getNodes () {
    	// Returns the backing set itself, not a read-only view.
    	return m_nodes;
    }

}
