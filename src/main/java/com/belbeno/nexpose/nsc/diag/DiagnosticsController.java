package com.belbeno.nexpose.nsc.diag;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Exceptions;
import com.belbeno.log.LoggerConstants;
import com.belbeno.memory.MemoryUtils;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.NoSuchCommandException;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.admin.DiagnosticsService;
import com.belbeno.nexpose.diagnostics.Diagnostics;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.DiagnosticsManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCSupport;
import com.belbeno.nexpose.nsc.controller.BaseController;
import com.belbeno.nexpose.nsc.controller.PrivateAPI;
import com.belbeno.support.SupportProxyConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.openpgp.PGPException;
import org.springframework.context.NoSuchMessageException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.xml.sax.SAXException;

/**
 * Serves the diagnostics endpoints. The memory and thread endpoints check for a super user in
 * code. The command, log and diagnostics-run endpoints require GLOBAL_ALL_PRIVILEGE through the
 * annotation instead.
 */
@PrivateAPI
public class DiagnosticsController extends BaseController
{
    // the services used by this controller
    private DiagnosticsService     m_diagnosticsService;

    private DiagnosticsManager     m_diagnosticsManager;

    private IRequestUserProvider   m_userProvider;

    private ISiloIDProvider        m_siloIDProvider;

    public DiagnosticsController()
    {
    }

    public void setDiagnosticsService(DiagnosticsService diagnosticsService)
    {
        m_diagnosticsService = diagnosticsService;
    }

    /**
     * set the user provider used by this controller
     * 
     * @param userProvider
     *            the user provider
     */
    public void setRequestUserProvider(IRequestUserProvider userProvider)
    {
        // Rejecting null here lets every endpoint dereference the provider without a check.
        m_userProvider = Objects.requireNonNull(userProvider, "The requestUser provider cannot be null");
    }

    /**
     * set the silo id provider used by this controller
     * 
     * @param siloIDProvider
     *            the silo id provider
     */
    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        // The command and log endpoints read the silo ID through this provider on every call, so
        // null is refused up front.
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloID provider parameter cannot be null");
    }

    /**
     * set the diagnostics manager used by this controller
     * 
     * @param diagnosticsManager
     *            a diagnostics manager
     */
    public void setDiagnosticsManager(DiagnosticsManager diagnosticsManager)
    {
        m_diagnosticsManager = diagnosticsManager;
    }

    /**
     * get the memory usage for the current environment
     * 
     * @return the memory usage
     */
    @RequestMapping(value = "/diagnostics/memory/usage", method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody MemoryUsageDTO getMemoryUsage()
    {
        // A caller who is not a super user gets a PrivilegeException rather than an empty
        // snapshot.
        if (m_userProvider.getUser().isSuperUser())
            return new MemoryUsageDTO(new Date(), MemoryUtils.getAllUsage());

        throw new PrivilegeException("Must be a super user to perform this operation.");
    }

    /**
     * get the thread summary for the current environment
     * 
     * @return the threads summary
     */
    @RequestMapping(value = "/diagnostics/cpu/threads", method = { RequestMethod.GET, RequestMethod.HEAD })
    public @ResponseBody ThreadDTO getThreadSummaries()
    {
        // Same super-user rule as the memory endpoint, checked before any thread data is gathered.
        if (m_userProvider.getUser().isSuperUser())
            return new ThreadDTO(ManagementFactory.getThreadMXBean());

        throw new PrivilegeException("Must be a super user to perform this operation.");
    }

    /**
     * Execute the command from the console
     * 
     * @param request
     *            the request from the user
     * @param response
     *            the response to return to the user
     * @param command
     *            the name of the command to execute
     * @param locale
     *            the user's locale
     * @throws DiagnosticsException
     *             if the session disappears
     * @throws IOException
     *             if any errors occur during rendering the results
     */
    @RequestMapping(value = "/diagnostics/command", method = RequestMethod.POST)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void execConsoleCommand(HttpServletRequest request, HttpServletResponse response, 
                                   @RequestParam("command") String command, 
                                   Locale locale) throws DiagnosticsException, IOException
    {
        // Fails before the writer is opened, so nothing has been written when this exception is
        // thrown.
        if (request.getSession() == null)
            throw new DiagnosticsException("no session found");

        // The writer is opened before the silo check so that every path below, including the 404
        // path, can close it.
        BufferedFormattedWriter output = new BufferedFormattedWriter(response.getWriter());

        // Only the default silo may run console commands. Other silos get a 404, so the endpoint
        // looks absent to them.
        if (isDefaultSilo(m_siloIDProvider.getID()))
        {
            // A null or empty command runs nothing and ends with an empty body.
            if (command != null && !command.isEmpty())
            {
                try
                {
                    // create the out result
                    String result = NSC.executeConsoleCommand(command);

                    // The command output is escaped inside the pre block, so its text cannot add
                    // markup to the page. The same text is also logged at info level.
                    output.write("<pre>");
                    output.writeEscaped(result);
                    output.write("</pre>");
                    LoggerConstants.DEFAULT_LOGGER.info(result);
                }
                catch (NoSuchCommandException err)
                {
                    output.write("<div class=\"errorAlert\">");
                    // The message lookup passes no default, so a missing key throws
                    // NoSuchMessageException instead of writing the alert.
                    output.writeEscaped(m_messageSource.getMessage("DiagHandler.errorExecCmd", null, locale));
                    output.write(" ");
                    // This exception's own message names the command that was not found.
                    output.writeEscaped(err.getMessage());
                    output.write("</div>");

                    // Each early return closes the writer first, because this method owns it.
                    output.close();
                    return;
                }
                catch (CommandExecutionException err)
                {
                    output.write("<div class=\"errorAlert\">");
                    output.writeEscaped(m_messageSource.getMessage("DiagHandler.errorExecCmd", null, locale));
                    output.write(" ");
                    // Shows the message of Exceptions.getCause(err) rather than that of the
                    // wrapping exception.
                    output.writeEscaped(Exceptions.getCause(err).getMessage());
                    output.write("</div>");

                    output.close();
                    return;
                }
            }
            output.close();
            return;
        }
        // Any source trying to access this endpoint from any silo other than the default silo
        // should return a 404
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested page is not available.");
        // The writer is still closed after sendError, which keeps the close on every exit.
        output.close();
    }

    /**
     * A null silo ID counts as not the default silo, so it also leads to a 404.
     */
    private boolean isDefaultSilo(SiloID siloID)
    {
        return siloID != null && siloID.isDefaultSiloID();
    }

    /**
     * Send the PGP encrypted logs to support
     * 
     * @param response
     *            the response object to use
     * @param locale
     *            the users locale
     * @param engineID
     *            the engine instance to get the logs for or an empty string for all engines
     * @throws IOException
     *             if the output to the screen fails
     * @throws PGPException
     *             if the data cannot be encrypted
     * @throws DiagnosticsException
     *             if the file cannot be sent for whatever reason
     * @throws NoSuchMessageException
     */
    @RequestMapping(value = "/diagnostics/sendLogs", method = RequestMethod.POST)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void sendLogs(HttpServletResponse response, Locale locale,
                         @RequestParam("engineID") String engineID)
         throws IOException, NoSuchMessageException, DiagnosticsException, PGPException,
                GeneralSecurityException
    {
        // configure the response
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        // This is set after getWriter, so only the type takes effect; the writer's character
        // encoding is already fixed.
        response.setContentType("text/xml");

        // The support object and the proxy settings are built per request for the caller's silo.
        // An empty engineID means all engines.
        SiloID siloID = m_siloIDProvider.getID();
        NSCSupport support = new NSCSupport(siloID);
        SupportProxyConfig proxy = NSC.getConfig().getSupportConfig();

        // get the logs
        m_diagnosticsService.sendLogs(writer, engineID, proxy, support);
    }

    /**
     * Handle the request for the full log file by writing it out to the user
     * 
     * @param response
     *            the response object to use
     * @param locale
     *            the users locale
     * @param engineId
     *            the engine instance to get the logs for or an empty string for all engines
     * @throws IOException
     *             if the output to the screen fails
     * @throws DiagnosticsException
     * @throws NoSuchMessageException
     */
    @RequestMapping(value = "/diagnostics/saveLogs", method = RequestMethod.POST)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void saveLogs(HttpServletResponse response, Locale locale,
                         @RequestParam("engineID") String engineId)
        throws IOException, NoSuchMessageException, DiagnosticsException
    {
        // Set before the writer is obtained, unlike in sendLogs.
        response.setContentType("text/xml");

        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());
        SiloID siloID = m_siloIDProvider.getID();
        NSCSupport support = new NSCSupport(siloID);
        SupportProxyConfig proxy = NSC.getConfig().getSupportConfig();

        m_diagnosticsService.saveLogs(writer, locale, engineId, proxy, support);
    }

    /**
     * Handle the request to run the diagnostics routines.
     * 
     * @param request
     *            the request object to use
     * @param response
     *            the response to write
     * @param locale
     *            the locale to use
     * @throws DiagnosticsException
     *             if an error occurs when running the diagnostic checks
     * @throws IOException
     *             if an error occurs when writing out the response
     * @throws SAXException
     *             if the input cannot be parsed
     */
    @RequestMapping(value = "/diagnostics", method = RequestMethod.POST)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void processServerDiagnostics(HttpServletRequest request,
                                         HttpServletResponse response,
                                         Locale locale)
                  throws DiagnosticsException, IOException, SAXException
    {
        // The session is handed to the service along with the request body.
        HttpSession session = request.getSession();
        if (session == null)
            throw new DiagnosticsException("no session found");

        response.setContentType("text/xml");
        BufferedFormattedWriter writer = new BufferedFormattedWriter(response.getWriter());

        // The raw request body goes to the service unread; parse failures surface as SAXException.
        ServletInputStream data = request.getInputStream();

        // The service receives the product name in upper case.
        String oem = NSC.getOEMConfig().getProductName().toUpperCase();

        m_diagnosticsService.processServerDiagnostics(writer, data, session, oem);
    }

    /**
     * Returns the list of diagnostic tests to perform
     * 
     * @param r
     *            the current request
     * @param response
     *            the response back to the user
     * @param l
     *            the user's locale
     * @throws IOException
     *             if an error occurs when writing out the response
     */
    @RequestMapping(value = "/diagnostics/tests", method = { RequestMethod.GET, RequestMethod.HEAD })
    public void listDiagnosticTests(HttpServletRequest r, HttpServletResponse response, Locale l)
        throws IOException
    {
        Set<Diagnostics> tests;
        // Try-with-resources closes the writer even if a message lookup throws midway.
        try (BufferedFormattedWriter bfw = new BufferedFormattedWriter(response.getWriter()))
        {
            // An empty set of tests writes an empty body.
            tests = m_diagnosticsManager.getDiagnostics();
            for (Diagnostics test : tests)
            {
                String name = test.getName();
                String descrip = test.getDescription();
                String id = test.getID();

                // The test's own name and description serve as defaults, so a missing key falls
                // back instead of throwing. For example, ID "db" looks up
                // "admin.maintenance.diagnose.diagnostics.db.label".
                String name2 = m_messageSource.getMessage("admin.maintenance.diagnose.diagnostics." + id +
                                                          ".label",
                                                          null, name, l);
                String descrip2 = m_messageSource.getMessage("admin.maintenance.diagnose.diagnostics." +
                                                             id +
                                                             ".description", null, descrip, l);

                // Writes table-row fragments only; the enclosing table comes from the page that
                // requests them.
                bfw.writeln("<tr><td style=\"width: 150px\"><label>");
                bfw.writeln(StringEscapeUtils.escapeHtml(name2));
                bfw.writeln("</label></td><td>");

                // The checkbox name uses the untranslated test name, so submitted field names stay
                // the same in every locale.
                bfw.writeln("<input type=\"checkbox\" name=\"");
                bfw.writeln(StringEscapeUtils.escapeHtml(name));
                bfw.writeln("\" value=\"1\" checked=\"checked\"/>");
                bfw.writeln(StringEscapeUtils.escapeHtml(descrip2));
                bfw.writeln("</td></tr>");
            }
            bfw.flush();
        }
    }

    /**
     * A snapshot of the JVM memory usage.
     */
    @SuppressWarnings("unused") // Reflective accessors
    public static class MemoryUsageDTO
    {
        private Date m_timestamp;
        private Map<String, MemoryUsage> m_memoryUsage;

        public MemoryUsageDTO(Date timestamp, Map<String, MemoryUsage> memoryUsage)
        {
            // Keeps the map it is given as is; the constructor makes no copy.
            m_memoryUsage = memoryUsage;
            m_timestamp = timestamp;
        }

        public Map<String, MemoryUsage> getMemoryUsage()
        {
            return m_memoryUsage;
        }

        public Date getTimestamp()
        {
            return m_timestamp;
        }
    }

    /**
     * A snapshot of the JVM CPU usage.
     */
    @SuppressWarnings("unused") // Reflective accessors
    public static class ThreadDTO
    {
        private Date m_timestamp;

        private List<ThreadInfoDTO> m_threadInfo = new ArrayList<>();

        private long m_cumulativeUser = 0; // Cumulative thread user time in nanoseconds
        private long m_cumulativeCPU = 0;  // Cumulative thread CPU time in nanoseconds

        /**
         * Sums CPU and user time over all live thread IDs. A thread that has ended, or a JVM with
         * thread CPU timing disabled, yields -1, and that -1 is added to the totals unchanged.
         */
        public ThreadDTO(ThreadMXBean mxBean)
        {
            m_timestamp = new Date();

            long[] ids = mxBean.getAllThreadIds();
            for (Long threadID : ids)
            {
                long cpuTime = mxBean.getThreadCpuTime(threadID);
                m_cumulativeCPU += cpuTime;
                long userTime = mxBean.getThreadUserTime(threadID);
                m_cumulativeUser += userTime;
                ThreadInfo threadInfo = mxBean.getThreadInfo(threadID);

                // getThreadInfo returns null for a thread that ended after the IDs were read. That
                // thread's times are already in the totals but it gets no entry.
                if (threadInfo != null)
                {
                    m_threadInfo.add(new ThreadInfoDTO(threadInfo.getThreadName(), cpuTime, userTime));
                }
            }
        }

        public Date getTimestamp()
        {
            return m_timestamp;
        }

        public List<ThreadInfoDTO> getThreadInfos()
        {
            return m_threadInfo;
        }

        public Long getCumulativeCPUUsage()
        {
            return m_cumulativeCPU;
        }

        public Long getUserUsage()
        {
            return m_cumulativeUser;
        }

        /**
         * Counts only the threads that have an entry, so this can be less than the number of IDs
         * read.
         */
        public int getThreadCount()
        {
            return m_threadInfo.size();
        }
    }

    /**
     * Thread information at a moment in time.
     */
    @SuppressWarnings("unused") // Reflective accessors 
    public static class ThreadInfoDTO
    {
        private String m_threadName;
        private long m_cpuUsage;
        private long m_userUsage;

        /**
         * Both times are in nanoseconds, as read from ThreadMXBean.
         */
        public ThreadInfoDTO(String threadName, long cpuNanos, long userNanos)
        {
            m_threadName = threadName;
            m_cpuUsage = cpuNanos;
            m_userUsage = userNanos;
        }

        public String getName()
        {
            return m_threadName;
        }

        public long getCpuUsage()
        {
            return m_cpuUsage;
        }

        public long getUserUsage()
        {
            return m_userUsage;
        }
    }
}
