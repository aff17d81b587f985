/*
 * Builds a report section listing the pages a web spider found, grouped by web endpoint. populate
 * passes itself as handler to the data store's websiteListing. Each row reaching
 * handleWebsiteListing gets an endpoint key built from protocol, host and port, a display text
 * from its HTTP status, and one of three discovery kinds from its raw flags, and is then filed in
 * that endpoint's sorted lists. dumpWebsiteListing then walks each endpoint's report-ordered list
 * and emits a section per discovery kind, a subsection per response text, and a folder tree of
 * links. The scratch buffer and the last-endpoint fields are state shared between these calls.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;
import com.belbeno.net.NetUtils;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IWebsiteListingHandler;
import com.belbeno.nexpose.report.ReportException;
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

public class SpideredWebsite extends ResourceListing implements IWebsiteListingHandler
{
  public String getName()
  {
    return "Spidered Web Site Structure";
  }

  /**
   * Reads every label the listing uses from the SpideredWebsite bundle; getString throws on any
   * missing key, so the bundle must carry all of them. The buffer is scratch space reused for
   * endpoint keys and link targets.
   */
  public void initialize(ILegacyReportCreationContext reportCreationContext)
  {
    super.initialize(reportCreationContext);
    ResourceBundle rb = reportCreationContext.loadResources("com.belbeno.nexpose.report.SpideredWebsite");
    m_title = rb.getString("title");
    m_responseInfo = rb.getString("responseInfo");
    m_responseSuccess = rb.getString("responseSuccess");
    m_responseRedirect = rb.getString("responseRedirect");
    m_responseAccessDenied = rb.getString("responseAccessDenied");
    m_responseNeedAuth = rb.getString("responseNeedAuth");
    m_responseNeedProxyAuth = rb.getString("responseNeedProxyAuth");
    m_responseBrokenLink = rb.getString("responseBrokenLink");
    m_responseError = rb.getString("responseError");
    m_responseNotRetrieved = rb.getString("responseNotRetrieved");
    m_responseUnknown = rb.getString("responseUnknown");
    m_titleFoundByLink = rb.getString("titleFoundByLink");
    m_descFoundByLink = rb.getString("descFoundByLink");
    m_titleFoundByDefault = rb.getString("titleFoundByDefault");
    m_descFoundByDefault = rb.getString("descFoundByDefault");
    m_titleFoundByGuess = rb.getString("titleFoundByGuess");
    m_descFoundByGuess = rb.getString("descFoundByGuess");
    m_titleFoundByUnspecified = rb.getString("titleFoundByUnspecified");
    m_descFoundByUnspecified = rb.getString("descFoundByUnspecified");
    m_nothingFound = rb.getString("nothingFound");
    m_buf = new FastStringBuffer(2048);
  }

  public void build(ILegacyReportCreationContext reportCreationContext)
    throws ReportException
  {
    // The section is skipped only when technicalLevel is exactly "none" or "low"; a null, empty or
    // any other value builds it.
    final String techlevel = getProperty("technicalLevel");
    if (techlevel != null && techlevel.length() > 0 && ("none".equals(techlevel) || "low".equals(techlevel))) {
      return;
    }
    buildContent(reportCreationContext, m_title, m_nothingFound);
  }

  protected void populate(ILegacyReportCreationContext reportCreationContext)
    throws ReportException
  {
    try {
      m_idByEP = new TreeMap<>();
      m_outByEP = new TreeMap<>();
      reportCreationContext.getCumulativeReportDataStoreManager().websiteListing(this);
      // With m_lastHost null the next row can never match the cache, so a later run will not look
      // up a key from the previous run in the freshly created maps.
      m_lastEP = m_lastHost = null;
      for (String endPoint : m_outByEP.keySet()) {
        dumpWebsiteListing(reportCreationContext, endPoint);
      }
    } catch (SQLException se) {
      throw new RuntimeException("Error encountered creating section: " + getName(), se);
    }
  }

  protected void prepareForNewNode(ILegacyReportCreationContext reportCreationContext, Section svcSec)
  {
  }

  /**
   * Called once per crawled page row: row becomes the page ID, flags tells how the page was found,
   * and rc is the HTTP status or -1 when the page was not retrieved. Rows for one endpoint are
   * expected to arrive one after another.
   */
  public void handleWebsiteListing(ILegacyReportCreationContext reportCreationContext, String protocol, IAddress<?> address, int port, int row, int flags, int rc, String url)
  {
    SortedList<SpideredPage> pages_id;
    SortedList<SpideredPage> pages_rep;
    final String host = address == null ? "" : address.toString();
    // Consecutive rows with the same host and port reuse the previous endpoint's lists without
    // rebuilding the key.
    if (port == m_lastPort && host.equals(m_lastHost)) {
      pages_id = m_idByEP.get(m_lastEP);
      pages_rep = m_outByEP.get(m_lastEP);
    } else {
      m_lastHost = host;
      m_lastPort = port;
      m_buf.setLength(0);
      m_buf.append(protocol.toLowerCase());
      m_buf.append("://");
      if (NetUtils.isValidIPv6Address(host)) {
        m_buf.append("[");
        m_buf.append(host);
        m_buf.append("]");
      } else {
        m_buf.append(host);
      }
      m_buf.append(':');
      m_buf.append(port);
      m_bufLen = m_buf.length();
      m_lastEP = m_buf.toString();
      // Each new key gets a fresh pair of lists. If the same key returns after another endpoint,
      // put replaces both lists, and the pages filed earlier drop out of the maps.
      pages_id = new SortedList<>(new ArrayList<>(5000), new SpideredPageIdComparator());
      m_idByEP.put(m_lastEP, pages_id);
      pages_rep = new SortedList<>(new ArrayList<>(5000), new SpideredPageReportComparator());
      m_outByEP.put(m_lastEP, pages_rep);
    }
    // The checks run in order, so 401, 403, 404 and 407 get their own texts before the generic
    // 400–599 branch. Codes outside every range, such as 0 or 600, fall through to the unknown
    // text.
    final String txt;
    if (rc >= 100 && rc < 200) {
      txt = m_responseInfo;
    } else if (rc >= 200 && rc < 300) {
      txt = m_responseSuccess;
    } else if (rc >= 300 && rc < 400) {
      txt = m_responseRedirect;
    } else if (rc == 403) {
      txt = m_responseAccessDenied;
    } else if (rc == 401) {
      txt = m_responseNeedAuth;
    } else if (rc == 404) {
      // A 404 with raw flags 0, 4, 7, 11 or 12 is dropped here and never filed. Other 404s,
      // including flag 13, are kept as broken links.
      switch (flags) {
        case 0:
        case 4:
        case 7:
        case 11:
        case 12:
          return;
        default:
          txt = m_responseBrokenLink;
          break;
      }
    } else if (rc == 407) {
      txt = m_responseNeedProxyAuth;
    } else if (rc >= 400 && rc < 600) {
      txt = m_responseError;
    } else if (rc == -1) {
      txt = m_responseNotRetrieved;
    } else {
      txt = m_responseUnknown;
    }
    // The code is appended except for -1: 200 gives the success text plus " (200)", while -1 gives
    // the bare not-retrieved text. dumpWebsiteListing relies on broken-link texts starting with
    // the bare label.
    final String fullTxt = rc == -1 ? txt : (txt + " (" + rc + ')');
    // Raw flags fold into SpideredPage kinds. 0 becomes DEFAULT; 4, 7, 11, 12 and 13 become
    // GUESSED; any other positive value becomes LINKED. Negative values pass through unchanged and
    // later appear under the unspecified heading.
    switch (flags) {
      case 0:
        flags = SpideredPage.DEFAULT;
        break;
      case 4:
      case 7:
      case 11:
      case 12:
      case 13:
        flags = SpideredPage.GUESSED;
        break;
      default:
        if (flags > 0) {
          flags = SpideredPage.LINKED;
        }
        break;
    }
    final SpideredPage page = new SpideredPage(row, flags, fullTxt, url);
    // The same page object goes into both lists, one ordered by page ID and one in report order.
    pages_id.add(page);
    pages_rep.add(page);
  }

  /**
   * Emits one endpoint's pages. The list is ordered by kind, then response text, then URL, so each
   * kind and each response text forms one contiguous run, and each heading is created once per
   * endpoint.
   */
  private void dumpWebsiteListing(ILegacyReportCreationContext reportCreationContext, String endPoint)
  {
    SortedList<SpideredPage> pages = m_outByEP.get(endPoint);
    super.onService(reportCreationContext, endPoint);
    // Remembering the prefix length lets each link target be built by truncating back to the
    // endpoint key and appending the URL.
    m_buf.setLength(0);
    m_buf.append(endPoint);
    m_bufLen = m_buf.length();
    final Map<String,IDocElement> docs = new HashMap<>();
    Integer lastFlags = null;
    String lastTxt = null;
    final int sz = pages.size();
    for (int i = 0; i < sz; ++i) {
      final SpideredPage page = pages.get(i);
      final int flags = page.m_flags;
      String txt = page.m_rc;
      // Broken-link pages are left out of the listing. Their text begins with the broken-link
      // label because the code is appended only after it.
      if (txt.startsWith(m_responseBrokenLink)) {
        continue;
      }
      // A change of kind opens a new found-by section and resets lastTxt, so the first page of
      // that kind always opens a response subsection.
      if (lastFlags == null || lastFlags != flags) {
        lastFlags = flags;
        lastTxt = null;
        docs.clear();
        String title, desc;
        switch (flags) {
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
        // The ID joins the endpoint key, '_' and the title, keeping IDs distinct across endpoints.
        // The section is attached to the inherited m_svcSec.
        m_fbSec = new Section(title, endPoint + '_' + title);
        m_fbSec.setAttribute("class", "sectionSubtitle");
        m_svcSec.addChild(m_fbSec);
        final Paragraph para = new Paragraph();
        para.addChild(new Text(desc));
        m_fbSec.addChild(para);
      }
      // Each response text gets its own subsection and a fresh list. docs is cleared so the folder
      // tree is rebuilt within that list only.
      if (!txt.equals(lastTxt)) {
        lastTxt = txt;
        docs.clear();
        m_rcSec = new Section(txt);
        m_rcSec.setAttribute("class", "sectionSubtitle");
        m_fbSec.addChild(m_rcSec);
        m_list = new UnorderedList();
        m_rcSec.addChild(m_list);
      }
      String url = page.m_url;
      m_buf.setLength(m_bufLen);
      m_buf.append(url);
      final String str = m_buf.toString();
      // A trailing / or \ marks a folder page whose item may later receive children.
      final boolean isFolder = url.endsWith("/") || url.endsWith("\\");
      IDocElement parent = m_list;
      // Splitting on both slash kinds drops empty segments, so "/a//b" yields "a" and "b", and a
      // URL with no segments adds nothing. path rebuilds a "/a/b" form that serves as the docs
      // key.
      final StringTokenizer strTok = new StringTokenizer(url, "/\\");
      String path = "";
      while (strTok.hasMoreTokens()) {
        final String tok = strTok.nextToken();
        path = path + '/' + tok;
        if (!strTok.hasMoreTokens()) {
          final ListItem listItm = new ListItem();
          listItm.addChild(new URLLink(tok, str));
          parent.addChild(listItm);
          // Only folder pages are registered, so a later URL below this one nests under this
          // linked item instead of creating a plain text entry.
          if (isFolder) {
            docs.put(path, listItm);
          }
          break;
        } else {
          // docs is keyed by the path up to this segment, so only the same folder in the current
          // list reuses that entry.
          IDocElement elem = docs.get(path);
          // An unseen folder segment becomes a plain-text item holding a new sublist. The sublist
          // is registered so later URLs in the same folder share it.
          if (elem == null) {
            final ListItem listItm = new ListItem();
            parent.addChild(listItm);
            listItm.addChild(new Text(tok));
            elem = new UnorderedList();
            listItm.addChild(elem);
            parent = elem;
            docs.put(path, elem);
          } else if (elem instanceof ListItem) {
            final IDocElement subList = new UnorderedList();
            elem.addChild(subList);
            parent = subList;
            docs.put(path, subList);
          } else {
            parent = elem;
          }
        }
      }
    }
  }

  /**
   * Shared scratch buffer, first for endpoint keys and then for link targets.
   */
  private FastStringBuffer m_buf;
  /**
   * Length of the endpoint prefix in m_buf, the point dumpWebsiteListing truncates back to.
   */
  private int m_bufLen;
  /**
   * Pages per endpoint key, kept in page ID order and filled alongside m_outByEP.
   */
  private Map<String,SortedList<SpideredPage>> m_idByEP;
  /**
   * Pages per endpoint key in report order; its key set decides which endpoints are dumped.
   */
  private Map<String,SortedList<SpideredPage>> m_outByEP;
  private Section m_fbSec;
  private Section m_rcSec;
  private UnorderedList m_list;
  /**
   * Key, host and port of the previous row, used to skip rebuilding the key for consecutive rows
   * of one endpoint.
   */
  private String m_lastEP;
  private String m_lastHost;
  private int m_lastPort;

  private String m_title;
  private String m_nothingFound;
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

  /**
   * One filed page: its page ID, folded kind, response text and URL. The kind values set report
   * order: DEFAULT, then GUESSED, then LINKED, with negative unspecified kinds sorting before all
   * of them.
   */
  private static class SpideredPage
  {
    private static final int DEFAULT = 1;
    private static final int GUESSED = 2;
    private static final int LINKED = 3;
    private SpideredPage(int pageID, int flags, String txt, String url)
    {
      m_pageID = pageID;
      m_flags = flags;
      m_rc = txt;
      m_url = url;
    }

    int m_pageID;
    int m_flags;
    /**
     * Holds the full response text, such as the label plus " (200)", not the numeric code.
     */
    String m_rc;
    String m_url;
  }

  /**
   * Orders pages by ascending page ID; equals is identity.
   */
  private static class SpideredPageIdComparator implements Comparator<SpideredPage>
  {
    public boolean equals(Object otherObj)
    {
      return otherObj == this;
    }

    public int compare(SpideredPage o1, SpideredPage o2)
    {
      // A null page counts as ID -1, since instanceof is false for null.
      final int id1 = o1 instanceof SpideredPage ? o1.m_pageID : -1;
      final int id2 = o2 instanceof SpideredPage ? o2.m_pageID : -1;
      return id1 - id2;
    }
  }

  private static class SpideredPageReportComparator implements Comparator<SpideredPage>
  {
    public boolean equals(Object otherObj)
    {
      return otherObj == this;
    }

    /**
     * Compares kind, then response text, then URL, each ascending. String.compareTo makes the text
     * and URL order case-sensitive, by UTF-16 code unit.
     */
    public int compare(SpideredPage o1, SpideredPage o2)
    {
      final int dif = o1.m_flags - o2.m_flags;
      if (dif != 0) {
        return dif;
      }
      final String txt1 = o1.m_rc;
      final String txt2 = o2.m_rc;
      final int txtDif = txt1.compareTo(txt2);
      if (txtDif != 0) {
        return txtDif;
      }
      final String url1 = o1.m_url;
      final String url2 = o2.m_url;
      return url1.compareTo(url2);
    }
  }
}
