package com.belbeno.nex.nsc.asset.correlation.settings;

/**
 * How assets are correlated: the weight that each attribute adds to the score of a candidate when it
 * matches, the deduction when both assets have it and it differs, and the score that a candidate needs
 * to be the same asset.
 */
public class CorrelationSettings
{
	private final double m_ipWeight;
	private final double m_macWeight;
	private final double m_hostWeight;
	private final double m_uniqueIDWeight;
	private final double m_vmIDWeight;
	private final double m_ipPartialDeduction;
	private final double m_macPartialDeduction;
	private final double m_hostPartialDeduction;
	private final double m_uniqueIDPartialDeduction;
	private final double m_vmIDPartialDeduction;
	private final double m_threshold;

	public CorrelationSettings(double ipWeight, double macWeight, double hostWeight, double uniqueIDWeight, double vmIDWeight,
		double ipPartialDeduction, double macPartialDeduction, double hostPartialDeduction, double uniqueIDPartialDeduction,
		double vmIDPartialDeduction, double threshold)
	{
		m_ipWeight = ipWeight;
		m_macWeight = macWeight;
		m_hostWeight = hostWeight;
		m_uniqueIDWeight = uniqueIDWeight;
		m_vmIDWeight = vmIDWeight;
		m_ipPartialDeduction = ipPartialDeduction;
		m_macPartialDeduction = macPartialDeduction;
		m_hostPartialDeduction = hostPartialDeduction;
		m_uniqueIDPartialDeduction = uniqueIDPartialDeduction;
		m_vmIDPartialDeduction = vmIDPartialDeduction;
		m_threshold = threshold;
	}

	public double getIPWeight()
	{
		return m_ipWeight;
	}

	public double getMACWeight()
	{
		return m_macWeight;
	}

	public double getHostWeight()
	{
		return m_hostWeight;
	}

	public double getUniqueIDWeight()
	{
		return m_uniqueIDWeight;
	}

	public double getVMIDWeight()
	{
		return m_vmIDWeight;
	}

	public double getIPPartialDeduction()
	{
		return m_ipPartialDeduction;
	}

	public double getMACPartialDeduction()
	{
		return m_macPartialDeduction;
	}

	public double getHostPartialDeduction()
	{
		return m_hostPartialDeduction;
	}

	public double getUniqueIDPartialDeduction()
	{
		return m_uniqueIDPartialDeduction;
	}

	public double getVMIDPartialDeduction()
	{
		return m_vmIDPartialDeduction;
	}

	public double getThreshold()
	{
		return m_threshold;
	}
}
