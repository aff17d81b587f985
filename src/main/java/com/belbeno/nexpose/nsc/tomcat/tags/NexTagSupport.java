/*
 * Base for JSP simple tags that caches the request, session, output writer and shared services in
 * protected fields for subclasses. A tag is prepared either by setup(TagPageContext), called from
 * outside with a TagPageContext, or by the no-argument setup() that subclasses call at the start
 * of doTag. The first of these sets m_proxySetup, so the later setup() call keeps the values it
 * stored. The remaining helpers read the current principal from SecurityContextHolderFacade and
 * console-wide services from static accessors.
 */
package com.belbeno.nexpose.nsc.tomcat.tags;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.GlobalPrivileges;
import com.belbeno.nex.system.rbac.privilege.GroupPrivileges;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.http.tags.TagPageContext;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.IRole;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class NexTagSupport extends SimpleTagSupport {
    protected UserRepository m_userRepository;
    protected IRequestUserProvider m_requestUserProvider;
    protected PageContext m_pageContext;
    protected HttpServletRequest m_request;
    protected HttpSession m_session;
    protected Writer m_writer;
    private MessageSource m_messageSource;

    // set once the tag has been set up through a TagPageContext
    private boolean m_proxySetup = false;


    /**
     * Takes the session and writer from the TagPageContext itself, rather than from the Spring
     * request attributes that setup() uses.
     */
    public synchronized void setup(TagPageContext pageContext) {
        m_pageContext = pageContext;
        m_request = (HttpServletRequest) m_pageContext.getRequest();
        m_session = pageContext.getSession();
        m_writer = pageContext.getWriter();

        m_proxySetup = true;
        m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
        m_userRepository = NexsharedAvoidUsingMeBeanProvider.getUserRepository();
        m_requestUserProvider = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider();
    }

    protected String getMessage(String key, Object[] args) {
        // Fetched lazily because a message lookup can happen on an instance that neither setup
        // method has prepared; the lookup uses the locale bound to the current thread.
        if (m_messageSource == null) {
            m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
        }

        return m_messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
    }

    protected synchronized void setup() {
        if (!m_proxySetup) {
            m_pageContext = (PageContext) getJspContext();
            m_request = (HttpServletRequest) m_pageContext.getRequest();
            // The request comes from Spring's thread-bound attributes, which must be present or
            // currentRequestAttributes() throws. getSession(false) never creates a session, so
            // m_session is null for requests that have none.
            m_session = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest().getSession(false);
            m_writer = m_pageContext.getOut();

            m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
            m_userRepository = NexsharedAvoidUsingMeBeanProvider.getUserRepository();
            m_requestUserProvider = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider();
        }
    }

    protected boolean isNexposeAdmin() {
        IPrincipal p = SecurityContextHolderFacade.getPrincipal();
        // Returns false when nobody is authenticated instead of failing on a null principal.
        return p != null && p.hasRole("nexposeadmin");
    }

    protected IVirtualHost getVirtualHost() {
        return NSCAvoidUsingMeBeanProvider.getVirtualHost();
    }

    protected NexposeLicenseManager getLicenseManager() {
        return NSC.getLicenseManager();
    }

    protected MaintenanceManager getMaintenanceManager() {
        return NSC.getMaintenanceManager();
    }


    protected IFeatureSet<ReportTemplateID> getFeatureSet(SiloID siloID) {
        // A null silo means the console-wide feature set; the raw cast lets it pass as a
        // report-template feature set.
        if (siloID == null) {
            return (IFeatureSet) NSC.getFeatureSet();
        }
        return SiloFeatureSet.getSiloFeatureSet(siloID);
    }


    protected boolean hasPrivilege(Privilege privilege) {
        // The principal is used without a null check, so this needs an authenticated user. Roles
        // that are not Role instances are skipped. The first role that grants the privilege
        // globally, for a site or for a group ends the loop with true; false means no role granted
        // it at any of the three levels.
        Iterator roleIterator = SecurityContextHolderFacade.getPrincipal().getRoles();
        while (roleIterator.hasNext()) {
            IRole nexRole = (IRole) roleIterator.next();
            if (nexRole instanceof Role) {
                GlobalPrivileges globalPrivileges = ((Role) nexRole).getGlobalPrivileges();
                SitePrivileges sitePrivileges = ((Role) nexRole).getSitePrivileges();
                GroupPrivileges groupPrivileges = ((Role) nexRole).getGroupPrivileges();
                if (globalPrivileges.hasPrivilege(privilege)) {
                    return true;
                } else if (sitePrivileges.hasPrivilege(privilege)) {
                    return true;
                } else if (groupPrivileges.hasPrivilege(privilege)) {
                    return true;
                }
            }
        }

        return false;
    }
}
