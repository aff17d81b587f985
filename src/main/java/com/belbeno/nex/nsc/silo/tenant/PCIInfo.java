package com.belbeno.nex.nsc.silo.tenant;

/**
 * The payment card compliance details of a silo: the merchant and its assessor.
 */
public class PCIInfo
{
	private final MerchantInfo m_merchantInfo;
	private final QSAInfo m_qsaInfo;

	public PCIInfo(MerchantInfo merchantInfo, QSAInfo qsaInfo)
	{
		m_merchantInfo = merchantInfo;
		m_qsaInfo = qsaInfo;
	}

	public MerchantInfo getMerchantInfo()
	{
		return m_merchantInfo;
	}

	public QSAInfo getQSAInfo()
	{
		return m_qsaInfo;
	}
}
