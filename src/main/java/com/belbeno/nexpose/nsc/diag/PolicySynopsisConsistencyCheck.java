/*
 * Checks for nodes missing policy synopsis rows and repairs them in one batch. test() reads the
 * flagged nodes from the node repository, lists each one in the result info and stores its ID.
 * fix() hands the whole stored set to the policy service at once. Both collaborators are injected
 * through setters that reject null, and both must be set before test or fix is called.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.NodeRepository;
import com.belbeno.nexpose.policy.PolicyService;

import java.util.List;
import java.util.Objects;

public class PolicySynopsisConsistencyCheck implements IDiagTest<PolicySynopsisResult> {

    private NodeRepository m_nodeRepository;
    private PolicyService policyService;
    
    public void setNodeRepository(NodeRepository nodeRepository) {
    	m_nodeRepository = Objects.requireNonNull(nodeRepository, "The node repository can't be null");
    }
    
    public void setPolicyService(PolicyService policyService) {
    	this.policyService = Objects.requireNonNull(policyService, "The policy service cannot be null.");
    }
    
    @Override
    public String getDescription() 
    { 
        return "Policy Synopsis Consistency"; 
    }
    
    @Override
    public PolicySynopsisResult test() throws DiagnosticsException {
        Text text = null;
        PolicySynopsisResult result = new PolicySynopsisResult(this);
        Paragraph para = null;
        UnorderedList list = null;
        
        List<Node> nodes = m_nodeRepository.getNodesWithoutPolicySynopsis();

        // No flagged nodes gives result code 1 with a consistency message; otherwise code 2 with
        // one list item per node.
        if (nodes.size() == 0) {
            result.setResult(1);
            para = new Paragraph();            
            text = new Text("The policy synopsis table appears to be consistent.");
            para.addChild(text);           
            result.setInfo(para);
        } else {
            list = new UnorderedList();
            result.setResult(2);
            // Info is set to the list before it is filled; the loop below adds its items to that
            // same list object.
            result.setInfo(list);
            ListItem item = null;
            for(Node node : nodes)
            {                               
                text = new Text("The policy synopsis table is inconsistent for node " + node.getID() + ".");
                item = new ListItem();
                item.addChild(text);
                list.addChild(item);
                // The result holds NodeID values, so a new one is built from the inner ID value of
                // the node's own ID.
                result.addNode(new NodeID(node.getID().getID()));
            }
        }
        
        return result;
    }

    @Override
    public void fix(final PolicySynopsisResult result) throws DiagnosticsException {

    	LoggerConstants.DEFAULT_LOGGER.info("Starting repair of policy synopsis.");

    	// One call refreshes every stored node. Any failure, errors included, is logged and
    	// rethrown as a DiagnosticsException, so the caller sees that the repair failed.
    	try {
    		policyService.refreshPolicyNodeSynopsis(result.getNodes());
    	} catch (Throwable t) {
    		LoggerConstants.DEFAULT_LOGGER.error("Failed to repair policy synopsis.", t);
    		throw new DiagnosticsException(t);
    	}
    }
}
