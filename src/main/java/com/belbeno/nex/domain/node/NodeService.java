package com.belbeno.nex.domain.node;

import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads what the nodes of scans found, and keeps their synopses consistent with it.
 */
public class NodeService
{
	private NodeRepository m_nodeRepository;
	private AssetRepository m_assetRepository;

	public void setNodeRepository(NodeRepository nodeRepository)
	{
		m_nodeRepository = nodeRepository;
	}

	public void setAssetRepository(AssetRepository assetRepository)
	{
		m_assetRepository = assetRepository;
	}

	public Set<NodeID> getNodesWithoutSynopsis()
	{
		return m_nodeRepository.getNodesWithoutSynopsis();
	}

	/**
	 * @return The asset as the node found it, with the vulnerabilities that the node found; null when the
	 *         node made no version of an asset.
	 */
	public AssetAssessment getAssetAssessment(NodeID nodeID)
	{
		AssetVersion version = m_nodeRepository.getAssetVersion(nodeID);
		return version == null ? null : m_assetRepository.getAssetAssessment(version.getAssetID(), version.getVersion());
	}

	/**
	 * Recomputes the synopsis of the node from the vulnerabilities that the assessment found; an assessment
	 * of null gives the synopsis of no vulnerabilities.
	 */
	public void updateNodeSynopsis(NodeID nodeID, AssetAssessment assessment)
	{
		List<String> vulnerabilities = new ArrayList<>();
		if (assessment != null && assessment.getVulnerabilityAssessment() != null)
		{
			for (VulnerabilityFinding finding : assessment.getVulnerabilityAssessment().getFindings())
			{
				if (finding.getStatus() == AssessmentStatus.VULNERABLE)
					vulnerabilities.add(finding.getID().getID());
			}
		}
		m_nodeRepository.updateNodeSynopsis(nodeID, vulnerabilities);
	}
}
