/*
 * Wraps an IReportImageService held in m_service and forwards every report image operation to it
 * unchanged. Each overload that takes a SiloID first calls checkSilo with it, so the wrapped
 * service is reached only when that check returns normally. Overloads without a SiloID, and the
 * builtin and global name tests, delegate directly with no check. The wrapper keeps no state of
 * its own and returns whatever the wrapped service returns.
 */
package com.belbeno.nexpose.report.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.report.ReportImage;
import com.belbeno.nexpose.service.BaseSessionService;

import java.sql.SQLException;
import java.util.Collection;

import javax.servlet.http.HttpSession;

/**
 * Session facade for the report image service, which checks the
 * silo of the session before delegating to the wrapped service.
 */
public class SessionReportImageService extends BaseSessionService<IReportImageService> implements IReportImageService 
{
	public final static String SESSION_RESOURCE_NAME = "nsc.service.report.image";

	/********************************************************************
	 *  Custom report image Methods
	 ********************************************************************/
	
	@Override
	public void createCustomReportImage(ReportImage newImage) throws ReportImageServiceException
	{
        m_service.createCustomReportImage(newImage);
	}
	
	@Override
	public void createCustomReportImage(SiloID siloID, ReportImage newImage) throws ReportImageServiceException
	{
		// The check runs before delegation, so a rejected silo never reaches the wrapped service;
		// every silo overload below keeps this same order.
		checkSilo(siloID);
        m_service.createCustomReportImage(siloID, newImage);
	}

	@Override
	public ReportImage getReportImage(String imageName) throws ReportImageServiceException
	{
        return m_service.getReportImage(imageName);
	}

	@Override
	public ReportImage getReportImage(SiloID siloID, String imageName) throws ReportImageServiceException
	{
		checkSilo(siloID);
        return m_service.getReportImage(siloID, imageName);
	}

	@Override
	public ReportImage getAvailableReportImage(SiloID siloID, String imageName) throws ReportImageServiceException
	{
		checkSilo(siloID);
        return m_service.getAvailableReportImage(siloID, imageName);
	}

	@Override
	public Collection<ReportImage> getReportImages() throws ReportImageServiceException
	{
		return m_service.getReportImages();
	}

	@Override
	public Collection<ReportImage> getReportImages(SiloID siloID) throws ReportImageServiceException
	{
		checkSilo(siloID);
		return m_service.getReportImages(siloID);
	}

	@Override
	public Collection<ReportImage> getAvailableReportImages(SiloID siloID) throws ReportImageServiceException
	{
		checkSilo(siloID);
		return m_service.getAvailableReportImages(siloID);
	}
	
	/**
	 * No silo check and no checked exception here: name tests pass straight through.
	 */
	@Override
	public boolean isBuiltinReportImage(String imageName)
	{
        return m_service.isBuiltinReportImage(imageName);
	}

	@Override
	public boolean isGlobalReportImage(String imageName)
	{
        return m_service.isGlobalReportImage(imageName);
	}

	@Override
	public void removeCustomReportImage(String imageName) throws ReportImageServiceException
	{
        m_service.removeCustomReportImage(imageName);
	}
	
	@Override
	public void removeCustomReportImage(SiloID siloID, String imageName) throws ReportImageServiceException
	{
		checkSilo(siloID);
        m_service.removeCustomReportImage(siloID, imageName);
	}
	
	@Override
	public void updateCustomReportImage(ReportImage report) throws ReportImageServiceException
	{
		m_service.updateCustomReportImage(report);
	}


	@Override
	public void updateCustomReportImage(SiloID siloID, ReportImage report) throws ReportImageServiceException
	{
		checkSilo(siloID);
		m_service.updateCustomReportImage(siloID, report);
	}

	
	/**
	 * Package-private constructors, so only code in this package creates instances; this form
	 * passes no service or session to the base class.
	 */
	SessionReportImageService() {}

	/**
	 * Hands the wrapped service and the HTTP session to BaseSessionService, which supplies the
	 * m_service and checkSilo used by every method here.
	 */
	SessionReportImageService(IReportImageService service, HttpSession session) throws DataStoreException, SQLException
	{
		super(service, session);
	}
	
}
