package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scheduler.SchedulerService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML API 1.1 ScanStartRequest: the scan of scan-id runs again unless a blackout of its site is in effect and
 * the request does not force it.
 */
class ScanStartRequestHandlerTest
{
	private ScanID m_started;

	private String start(boolean force) throws Exception
	{
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> "getAttribute".equals(method.getName()) ? new SiloID("default") : null);
		ScanStartRequestHandler handler = new ScanStartRequestHandler()
		{
			@Override
			public HttpSession getSession()
			{
				return session;
			}
		};
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "", "scan-id", "CDATA", "17");
		attributes.addAttribute("", "", "force", "CDATA", Boolean.toString(force));
		handler.startElement("", "", "ScanStartRequest", attributes);

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
		handler.handleRequest(null, response);
		writer.flush();
		return out.toString();
	}

	@Test
	void startsTheScanUnlessABlackoutRefusesIt() throws Exception
	{
		ScanService scans = new ScanService()
		{
			@Override
			public SiteID getSiteID(ScanID scanID)
			{
				return new SiteID(3);
			}

			@Override
			public INexposeScanContext resumeScan(ScanType scanType, ScanID scanID)
			{
				m_started = scanID;
				return null;
			}
		};
		scans.setSchedulerService(new SchedulerService()
		{
			@Override
			public boolean checkForBlackout(SiloID siloID, SiteID siteID)
			{
				return true;
			}
		});
		new NSCAvoidUsingMeBeanProvider().setScanService(scans);

		assertEquals("<ScanStartResponse success=\"0\"><Failure><message>A blackout is in effect for site 3; force the scan to start it anyway."
				+ "</message></Failure></ScanStartResponse>", start(false));
		assertNull(m_started);

		assertEquals("<ScanStartResponse success=\"1\"/>", start(true));
		assertEquals(17L, m_started.getID());
	}
}
