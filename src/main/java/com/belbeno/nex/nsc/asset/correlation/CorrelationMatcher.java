package com.belbeno.nex.nsc.asset.correlation;

import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nex.nsc.asset.CorrelationAttributes;
import com.belbeno.nex.nsc.asset.correlation.settings.CorrelationSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Finds the stored asset that an incoming asset is. Each attribute that both have adds its weight to the
 * score of a candidate when it is the same (host names in any case, unique IDs when any is shared) and
 * takes its deduction off when it differs; the candidate of the highest score wins if that score reaches
 * the threshold, the first of equal scores.
 */
public class CorrelationMatcher
{
	private final CorrelationSettings m_settings;

	public CorrelationMatcher(CorrelationSettings settings)
	{
		m_settings = settings;
	}

	/**
	 * @param candidates The stored assets, or {@code null} for none.
	 * @return The stored asset that the asset is, or a new asset.
	 */
	public Correlation findCorrelation(CorrelationAttributes asset, Collection<CorrelationAttributes> candidates)
	{
		CorrelationAttributes best = null;
		double bestScore = 0;
		for (CorrelationAttributes candidate : candidates == null ? Collections.<CorrelationAttributes>emptyList() : candidates)
		{
			double score = score(asset, candidate);
			if (score >= m_settings.getThreshold() && (best == null || score > bestScore))
			{
				best = candidate;
				bestScore = score;
			}
		}
		return new Correlation(best, bestScore);
	}

	/**
	 * @return The score of the candidate for the asset.
	 */
	public double score(CorrelationAttributes asset, CorrelationAttributes candidate)
	{
		double score = 0;
		score += score(asset.getIP(), candidate.getIP(), m_settings.getIPWeight(), m_settings.getIPPartialDeduction());
		score += score(asset.getMAC() == null ? null : asset.getMAC().plainNotation(),
			candidate.getMAC() == null ? null : candidate.getMAC().plainNotation(), m_settings.getMACWeight(),
			m_settings.getMACPartialDeduction());
		score += score(hostName(asset.getHostName()), hostName(candidate.getHostName()), m_settings.getHostWeight(),
			m_settings.getHostPartialDeduction());
		if (!asset.getUniqueIDs().isEmpty() && !candidate.getUniqueIDs().isEmpty())
		{
			boolean shared = false;
			for (UniqueID uniqueID : asset.getUniqueIDs())
				shared |= candidate.getUniqueIDs().contains(uniqueID);
			score += shared ? m_settings.getUniqueIDWeight() : -m_settings.getUniqueIDPartialDeduction();
		}
		score += score(asset.getVMID(), candidate.getVMID(), m_settings.getVMIDWeight(), m_settings.getVMIDPartialDeduction());
		return score;
	}

	private static double score(Object value, Object candidateValue, double weight, double deduction)
	{
		if (value == null || candidateValue == null)
			return 0;
		return Objects.equals(value, candidateValue) ? weight : -deduction;
	}

	private static String hostName(HostName hostName)
	{
		return hostName == null || hostName.getName() == null ? null : hostName.getName().toLowerCase();
	}
}
