/*
 * Builds the report section showing the spidered page structure of each web endpoint. populate
 * creates two endpoint-keyed maps, lets the data store manager feed pages to handleWebsiteListing,
 * then writes one block per endpoint in key order. handleWebsiteListing turns host and port into a
 * URL prefix, maps response code and discovery flags to display values, and stores each page in
 * sorted lists. dumpWebsiteListing walks the report-ordered list, opening a subsection whenever
 * the discovery kind or response text changes, and nests path segments into a directory tree. The
 * shared m_buf holds the prefix that full links are built on.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;
import com.belbeno.net.NetUtils;
import com.belbeno.util.FastStringBuffer;
import com.belbeno.util.SortedList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class SpideredWebsite
	extends ResourceListing
	implements IWebsiteListingHandler
{
	private String m_title;
	private String m_responseInfo;
	private String m_responseSuccess;
	private String m_responseRedirect;
	private String m_responseAccessDenied;
	private String m_responseNeedAuth;
	private String m_responseNeedProxyAuth;
	private String m_responseBrokenLink;
	private String m_responseError;
	private String m_responseNotRetrieved;
	private String m_responseUnknown;
	private String m_titleFoundByLink;
	private String m_descFoundByLink;
	private String m_titleFoundByDefault;
	private String m_descFoundByDefault;
	private String m_titleFoundByGuess;
	private String m_descFoundByGuess;
	private String m_titleFoundByUnspecified;
	private String m_descFoundByUnspecified;
	private String m_nothingFound;

	/**
	 * Per endpoint, pages sorted by page id; filled alongside m_outByEP.
	 */
	private Map<String, SortedList<SpideredPage>> m_idByEP;
	/**
	 * Per endpoint, pages sorted by discovery kind, response text and URL, the order
	 * dumpWebsiteListing relies on for grouping.
	 */
	private Map<String, SortedList<SpideredPage>> m_outByEP;
	/**
	 * Shared scratch buffer holding the endpoint prefix; m_bufLen marks where page paths are
	 * appended and cut back to.
	 */
	private FastStringBuffer m_buf;
	private int m_bufLen;
	/**
	 * Endpoint, host and port of the previous callback, used to detect when a new endpoint starts.
	 */
	private String m_lastEP;
	private String m_lastHost;
	private int m_lastPort;

	private Section m_fbSec;
	private Section m_rcSec;

	private UnorderedList m_list;

	public String getName()
	{
		return "Spidered Web Site Structure";
	}

	public void initialize(ILegacyReportCreationContext cxt)
	{
		super.initialize(cxt);

		ResourceBundle b = cxt.loadResources("com.belbeno.nexpose.report.SpideredWebsite");
		m_title = b.getString("title");
		m_responseInfo = b.getString("responseInfo");
		m_responseSuccess = b.getString("responseSuccess");
		m_responseRedirect = b.getString("responseRedirect");
		m_responseAccessDenied = b.getString("responseAccessDenied");
		m_responseNeedAuth = b.getString("responseNeedAuth");
		m_responseNeedProxyAuth = b.getString("responseNeedProxyAuth");
		m_responseBrokenLink = b.getString("responseBrokenLink");
		m_responseError = b.getString("responseError");
		m_responseNotRetrieved = b.getString("responseNotRetrieved");
		m_responseUnknown = b.getString("responseUnknown");
		m_titleFoundByLink = b.getString("titleFoundByLink");
		m_descFoundByLink = b.getString("descFoundByLink");
		m_titleFoundByDefault = b.getString("titleFoundByDefault");
		m_descFoundByDefault = b.getString("descFoundByDefault");
		m_titleFoundByGuess = b.getString("titleFoundByGuess");
		m_descFoundByGuess = b.getString("descFoundByGuess");
		m_titleFoundByUnspecified = b.getString("titleFoundByUnspecified");
		m_descFoundByUnspecified = b.getString("descFoundByUnspecified");
		m_nothingFound = b.getString("nothingFound");

		// The buffer is used by both handleWebsiteListing and dumpWebsiteListing, so initialize
		// must run before populate.
		m_buf = new FastStringBuffer(2048);

		b = null;
	}

	public void build(ILegacyReportCreationContext cxt)
		throws ReportException
	{
		// determine the technical level of the report - technicalLevel == none or low means do not display section
		String technicalLevel = getProperty("technicalLevel");
		
		if (technicalLevel != null && technicalLevel.length() > 0)
			if ("none".equals(technicalLevel) || "low".equals(technicalLevel))
				return;

		buildContent(cxt, m_title, m_nothingFound);
	}

	protected void populate(ILegacyReportCreationContext cxt)
		throws ReportException
	{
		try
		{
			// Create resources
			m_idByEP = new TreeMap<String, SortedList<SpideredPage>>();
			m_outByEP = new TreeMap<String, SortedList<SpideredPage>>();

			// Get the data
			cxt.getDataStoreManager().websiteListing(this);

			// Write the data to the document
			m_lastHost = null;
			m_lastEP = null;
			for (String ep : m_outByEP.keySet())
				dumpWebsiteListing(cxt, ep);
		}
		catch (SQLException e)
		{
			// add error information to the document
			throw new RuntimeException("Error encountered creating section: " + getName(), e);
		}
	}

	protected void prepareForNewNode(ILegacyReportCreationContext cxt,
										Section svcSec)
	{
		// define what happens when a new host is encountered
	}

	public void handleWebsiteListing(ILegacyReportCreationContext cxt, String protocol, IAddress<?> host, int port, int pageID, int flags, int rc, String uri)
	{
		String hostStr = (host == null) ? "" : host.toString();

		SortedList<SpideredPage> idList;
		SortedList<SpideredPage> outList;
		// Only host and port are compared, so a protocol change alone keeps adding to the current
		// lists; when an endpoint starts, put replaces any lists stored earlier under the same
		// key, so each endpoint's rows need to arrive together.
		if ((port != m_lastPort) || (!hostStr.equals(m_lastHost)))
		{
			m_lastHost = hostStr;		
			m_lastPort = port;
			m_buf.setLength(0);
			m_buf.append(protocol.toLowerCase());
			m_buf.append("://");
			if (NetUtils.isValidIPv6Address(m_lastHost))
			{
				m_buf.append("[");
				m_buf.append(m_lastHost);
				m_buf.append("]");
			}
			else
			{
				m_buf.append(m_lastHost);
			}
			m_buf.append(':');
			m_buf.append(m_lastPort);
			m_bufLen = m_buf.length();
			m_lastEP = m_buf.toString();

			// Create resources
			idList = new SortedList<SpideredPage>(new ArrayList<SpideredPage>(5000), new SpideredPageIdComparator());
			m_idByEP.put(m_lastEP, idList);
			outList = new SortedList<SpideredPage>(new ArrayList<SpideredPage>(5000), new SpideredPageReportComparator());
			m_outByEP.put(m_lastEP, outList);
		}
		else
		{
			idList = m_idByEP.get(m_lastEP);
			outList = m_outByEP.get(m_lastEP);
		}

		String rcStr;
		// 403, 401, 404 and 407 are tested before the generic 400-599 range, so for example 403
		// maps to access denied while 410 maps to the generic error text.
		if ((rc >= 100) && (rc < 200)) rcStr = m_responseInfo;
		else if ((rc >= 200) && (rc < 300)) rcStr = m_responseSuccess;
		else if ((rc >= 300) && (rc < 400)) rcStr = m_responseRedirect;
		else if (rc == 403) rcStr = m_responseAccessDenied;
		else if (rc == 401) rcStr = m_responseNeedAuth;
		else if (rc == 404)
		{
			// missing pages of these kinds are not reported
			switch (flags)
			{
				// Flags 0, 4, 7, 11 and 12 make a 404 return without storing a page; any other
				// flags value turns it into a broken link.
				case 0:
				case 4:
				case 7:
				case 11:
				case 12:
					return;
				default:
					rcStr = m_responseBrokenLink;
			}
		}
		else if (rc == 407) rcStr = m_responseNeedProxyAuth;
		else if ((rc >= 400) && (rc < 600)) rcStr = m_responseError;
		else if (rc == -1) rcStr = m_responseNotRetrieved;
		else rcStr = m_responseUnknown;
		// The numeric code is appended for every response except -1, e.g. a 302 becomes the
		// redirect text followed by " (302)".
		if (rc != -1)
			rcStr = rcStr + " (" + rc + ")";

		int ftyp;
		switch (flags)
		{
			// Raw flags collapse into three kinds: 0 is DEFAULT; 4, 7, 11, 12 and 13 are GUESSED;
			// other positive values are LINKED; negative values pass through unchanged and later
			// print as unspecified.
			case 0:
				ftyp = SpideredPage.DEFAULT;
				break;
			case 4:
			case 7:
			case 11:
			case 12:
			case 13:
				ftyp = SpideredPage.GUESSED;
				break;
			default:
				if (flags > 0)
					ftyp = SpideredPage.LINKED;
				else
					ftyp = flags;
		}
		SpideredPage p = new SpideredPage(pageID, ftyp, rcStr, uri);
		// The same page object goes into both lists, each ordered by its own comparator.
		idList.add(p);
		outList.add(p);
	}

	private void dumpWebsiteListing(ILegacyReportCreationContext cxt, String ep)
	{
		SortedList<SpideredPage> pages = m_outByEP.get(ep);

		// Create section row
		super.onService(cxt, ep);

		// Convert the end point to a URL
		m_buf.setLength(0);
		// The buffer is reset to the endpoint key, and m_bufLen marks the prefix each page URL is
		// appended to.
		m_buf.append(ep);
		m_bufLen = m_buf.length();

		// Loop through the pages
		Map<String, IDocElement> uriPartToElement = new HashMap<String, IDocElement>();
		String title, desc;
		Integer lastFlags = null;
		String lastRc = null;
		for (int ii = 0, ll = pages.size(); ii < ll; ii++)
		{
			SpideredPage p = pages.get(ii);
			int flags = p.m_flags;
			String rc = p.m_rc;

			// Broken links are not listed
			if (rc.startsWith(m_responseBrokenLink))
				continue;

			// Handle lists with different flags
			if (lastFlags == null || lastFlags != flags)
			{
				// Pages arrive sorted by kind, then response text, so each kind forms one
				// contiguous run; starting a run also forces a new response subsection by clearing
				// lastRc and the path map.
				lastFlags = flags;
				lastRc = null;
				uriPartToElement.clear();
				switch (flags)
				{
					case SpideredPage.DEFAULT:
						title = m_titleFoundByDefault;
						desc = m_descFoundByDefault;
						break;
					case SpideredPage.GUESSED:
						title = m_titleFoundByGuess;
						desc = m_descFoundByGuess;
						break;
					case SpideredPage.LINKED:
						title = m_titleFoundByLink;
						desc = m_descFoundByLink;
						break;
					default:
						title = m_titleFoundByUnspecified;
						desc = m_descFoundByUnspecified;
						break;
				}

				// Create header rows
				m_fbSec = new Section(title, ep + "_" + title);
				m_fbSec.setAttribute("class", "sectionSubtitle");
				m_svcSec.addChild(m_fbSec);

				// Create description
				Paragraph fbp = new Paragraph();
				fbp.addChild(new Text(desc));
				m_fbSec.addChild(fbp);
			}
			// Each distinct response text within a kind gets its own subsection and list, and path
			// lookups restart empty there, so one tree never spans two response groups.
			if (!rc.equals(lastRc))
			{
				lastRc = rc;
				uriPartToElement.clear();

				// Create data column
				m_rcSec = new Section(rc);
				m_rcSec.setAttribute("class", "sectionSubtitle");
				m_fbSec.addChild(m_rcSec);

				m_list = new UnorderedList();
				m_rcSec.addChild(m_list);
			}

			// Parse the URI
			String url = p.m_url;
			m_buf.setLength(m_bufLen);
			m_buf.append(url);
			String fullUrl = m_buf.toString();

			// A trailing slash marks the URL as a directory whose leaf may later get children; a
			// URL of just "/" has no tokens and adds nothing.
			boolean lastWasSlash = (url.endsWith("/") || url.endsWith("\\"));
			IDocElement parent = m_list;
			// Both slash kinds split segments, but path is rebuilt with "/" only, so "a\b" and
			// "a/b" both yield /a/b and share entries.
			StringTokenizer st = new StringTokenizer(url, "/\\");
			String path = "";
			while (st.hasMoreTokens())
			{
				String part = st.nextToken();
				path = path + "/" + part;

				// The last segment becomes a link to the full URL; since URLs are sorted, /docs/
				// comes before /docs/a.html, so the /docs leaf is registered first and the later
				// URL nests under it.
				if (!st.hasMoreTokens())
				{
					// Create a URL
					ListItem li = new ListItem();
					li.addChild(new URLLink(part, fullUrl));
					parent.addChild(li);

					// Should we add this as a directory that might have URIs below it?
					if (lastWasSlash)
						uriPartToElement.put(path, li);
					break;
				}

				// Lookups are keyed by the full path up to this segment and cleared per response
				// group, so equal paths within one group resolve to the same element.
				IDocElement foundElement = uriPartToElement.get(path);
				// An unseen directory gets a text item with an empty sublist, and the sublist is
				// registered under its path.
				if (null == foundElement)
				{
					ListItem li = new ListItem();
					parent.addChild(li);
					li.addChild(new Text(part));
					UnorderedList ul = new UnorderedList();
					li.addChild(ul);
					parent = ul;
					uriPartToElement.put(path, ul);
				}
				else if (foundElement instanceof ListItem)
				{
					// A registered ListItem is a leaf link from a trailing-slash URL; it receives
					// a sublist that replaces it in the map, so later siblings reuse that sublist.
					UnorderedList ul = new UnorderedList();
					foundElement.addChild(ul);
					parent = ul;
					uriPartToElement.put(path, ul);
				}
				else
				{
					parent = foundElement;
				}
			}
		}
	}

	/**
	 * Orders pages by ascending page id; equals treats only the same comparator instance as equal.
	 */
	private static class SpideredPageIdComparator
		implements Comparator<SpideredPage>
	{
		public boolean equals(Object o)
		{
			return (o == this);
		}

		public int compare(SpideredPage o1, SpideredPage o2)
		{
			int pid1 = (o1 instanceof SpideredPage) ? ((SpideredPage)o1).m_pageID : -1;
			int pid2 = (o2 instanceof SpideredPage) ? ((SpideredPage)o2).m_pageID : -1;
			return (pid1 - pid2);
		}
	}

	/**
	 * Orders by kind, then response text, then URL, which keeps each kind and each response text
	 * contiguous and puts a URL ending in "/" before every URL beneath it.
	 */
	private static class SpideredPageReportComparator
		implements Comparator<SpideredPage>
	{
		public boolean equals(Object o)
		{
			return (o == this);
		}

		public int compare(SpideredPage o1, SpideredPage o2)
		{
			SpideredPage page1 = o1;
			SpideredPage page2 = o2;
			int comp = page1.m_flags - page2.m_flags;
			if (comp != 0)
				return comp;
			comp = page1.m_rc.compareTo(page2.m_rc);
			if (comp != 0)
				return comp;
			return page1.m_url.compareTo(page2.m_url);
		}
	}

	private static class SpideredPage
	{
		/**
		 * Kinds the raw flags collapse to; the report comparator orders runs DEFAULT, GUESSED,
		 * LINKED, with any negative pass-through flags ahead of them.
		 */
		private static final int DEFAULT = 1;
		private static final int GUESSED = 2;
		private static final int LINKED = 3;

		int m_pageID;
		int m_flags;
		String m_rc;
		String m_url;

		private SpideredPage(int pageID, int flags, String rc, String url)
		{
			m_pageID = pageID;
			m_flags = flags;
			m_rc = rc;
			m_url = url;
		}
	}
}
