/*
 * Hands out the console's scan director by returning the scan manager held by NSC, fetched again
 * on each call, with no state kept here.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IConsoleScanDirector;
import com.belbeno.nexpose.scan.IConsoleScanDirectorProvider;

/**
 * @see IConsoleScanDirectorProvider
 */
public class ConsoleScanDirectorProvider implements IConsoleScanDirectorProvider
{

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.scan.IConsoleScanDirectorProvider#getConsoleScanDirector()
	 */
	@Override
	public IConsoleScanDirector getConsoleScanDirector()
	{
		return NSC.getScanManager();
	}

}
