/*
 * Finds nodes that lack synopsis data, reports them in a document result and, when asked,
 * recomputes each one's synopsis. test() asks the node service for the set of such nodes, records
 * each ID in a NodeSynopsisResult and attaches either a per-node list or a one-line count. fix()
 * reads those IDs back from the result it is given, so it depends on a result that test produced.
 * The node service must be set through setNodeService before either method runs.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.contracts.Contracts;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.nex.domain.node.NodeService;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.List;
import java.util.Set;

public class NodeSynopsisConsistencyTest implements IDiagTest<NodeSynopsisResult> {

    private NodeService m_nodeService;

    public void setNodeService(final NodeService nodeService)
    {
        m_nodeService = Contracts.nonNullValue(nodeService, "node service");
    }

    @Override
    public String getDescription() 
    { 
        return "Node Synopsis Consistency"; 
    }
    
    @Override
    public NodeSynopsisResult test() throws DiagnosticsException
    {
        Text text = null;
        NodeSynopsisResult result = new NodeSynopsisResult(this);
        Paragraph p = null;
        UnorderedList ol = null;
       
        // Find nodes without synopsis data
        Set<NodeID> nodes = m_nodeService.getNodesWithoutSynopsis();
        // An empty set gives result code 1 and a single confirming paragraph; any missing node
        // gives code 2.
        if (nodes.size() == 0) {
           
            result.setResult(1);
            p = new Paragraph();
            text = new Text("All nodes have synopsis data.");
            p.addChild(text);           
            result.setInfo(p);
            
        } else {
           
            ol = new UnorderedList();
            ListItem item = null;
            result.setResult(2);
            // Each ID is both listed and stored in the result, since fix() reads only the stored
            // IDs.
            for(NodeID id : nodes) {
                text = new Text("Node with id " + id + " is missing synopsis.");
                item = new ListItem();
                item.addChild(text);
                ol.addChild(item);
                result.addNode(id);
            }
            // The per-node list is shown only when debug logging is on; otherwise a count replaces
            // it, e.g. three nodes give "3 nodes have missing synopsis."
            if (LoggerConstants.DEFAULT_LOGGER.isDebugEnabled()) {
                result.setInfo(ol);    
            } else {
                p = new Paragraph();
                p.addChild(new Text(nodes.size() + " nodes have missing synopsis."));
                result.setInfo(p);
            }
        }
        
        return result;
    }
    
    @Override
    public void fix(final NodeSynopsisResult result) throws DiagnosticsException
    {
        final List<NodeID> nodes = result.getNodes();
        // Nodes are repaired one at a time: load the asset assessment, then write the synopsis
        // from it. Nothing is caught here, so an exception on one node leaves the later nodes
        // unrepaired while earlier ones stay updated.
        for (NodeID node : nodes) {
            // This start time feeds withDuration, so the info line reports how long this one node
            // took.
            final long start = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Inconsistency discovered for node. Recomputing node synopsis.").with(LogContext.context(node)));
            final AssetAssessment assessment = m_nodeService.getAssetAssessment(node);
            m_nodeService.updateNodeSynopsis(node, assessment);           
            LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Node synopsis inconsistency resolved.").withDuration(start).with(LogContext.context(node)));
        }
    }
}
