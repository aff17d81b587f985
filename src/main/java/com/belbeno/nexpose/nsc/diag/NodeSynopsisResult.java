/*
 * Holds the node IDs a synopsis test found, in the order added, for the matching fix step to read
 * back.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeSynopsisResult extends DiagTestResult 
{
    /**
     * A list, so an ID added twice would be kept twice; the node test fills it from a set.
     */
    protected List<NodeID> m_nodes = new ArrayList<NodeID>();

    public NodeSynopsisResult(IDiagTest<?> test) {
    	super(test);
    }
    
    public void addNode(NodeID id) {
        m_nodes.add(id);
    }
    
    public List<NodeID> getNodes () {
        // Callers get a read-only view; only addNode changes the contents.
        return Collections.unmodifiableList(m_nodes);
    }

}
