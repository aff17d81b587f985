package com.belbeno.nexpose.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.usermanage.BaseRole;
import com.belbeno.usermanage.IRole;

import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * The base class of the Nexpose web services or quasi web services where 
 * ancillary behavior is often needed.  This is a convenience class for derived 
 * services that implements the session aware and datastore aware methods.  It
 * also includes common helper methods for derived services.  Note that it does 
 * not include any authentication or authorization methods.
 */
public abstract class BaseSessionService<WService extends IService> extends BaseService
{
    /**
     * Set by the two-argument constructor or the setters. With the no-argument constructor, the
     * getters throw until the matching setter is called.
     */
    protected HttpSession m_session;
    protected String m_sessionResourceName;    
    protected WService m_service;

    /**
     * Returns the session that is needed for getting information from the 
     * active thread 
     */
    public HttpSession getSession()
    {
        if (m_session == null)
            throw new IllegalStateException("Session reference is null");

        return m_session;
    }
    
    /**
     * Sets the session that is used.
     */
    public void setSession(HttpSession session)
    {
        if (session == null)
            throw new IllegalArgumentException("Cannot set a session that is null");
        
        m_session = session;
    }
    
    protected BaseSessionService() { }
    protected BaseSessionService(WService service, HttpSession session) 
        throws DataStoreException, SQLException
    {
        // Validation happens before the datastore lookup. A null session is rejected with
        // IllegalArgumentException here, before it reaches DataStoreManager.getInstance.
        setService(service);
        setSession(session);
        setDataStoreManager(DataStoreManager.getInstance(session));
    }
        
    protected void setService(WService service)
    {
        if (service == null)
            throw new IllegalArgumentException("Service reference cannot be null");
        
        m_service = service;
    }

    protected boolean isSuperUser() 
    {
        // Only the first BaseRole among the principal's roles is considered.
        BaseRole role = getExternalRole();
        return role != null && "nexposeadmin".equals(role.getName());        
    }
    
    protected boolean hasGlobalPrivilege(Privilege priv)
    {
        // Only the first Role among the principal's roles is consulted. A principal without one
        // has no global privileges.
        Role role = getInternalRole();
        
        if (role != null) {
            return role.getGlobalPrivileges().hasPrivilege(priv);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the silo ID passed is the logged on silo ID.
     */    
    protected boolean isLoggedInSilo(SiloID siloID)
    {
        // A null silo ID stands for the login silo. The result is false when there is no login
        // silo. This reads m_dsm directly, so the manager must already be set.
        if (siloID == null)
            siloID = m_dsm.getLoginSiloID();
        
        return siloID != null && siloID.equals(m_dsm.getLoginSiloID());
    }
    
    /*
     * Gets the external role if one exists. 
     */
    private BaseRole getExternalRole()
    {
        // Roles are scanned in the order the principal returns them, and the first match wins.
        for (Iterator<IRole> iter = SecurityContextHolderFacade.getPrincipal().getRoles(); iter.hasNext();) {        
            IRole role = iter.next();
            if (role instanceof BaseRole) {
                return (BaseRole)role;
            }
        }        
        
        return null;
    }

    /*
     * Gets the internal role if one exists.
     */
    private Role getInternalRole()
    {
        for (Iterator<IRole> iter = SecurityContextHolderFacade.getPrincipal().getRoles(); iter.hasNext();) {        
            IRole role = iter.next();
            if (role instanceof Role) {
                return (Role)role;
            }
        }        
        
        return null;
    }
    
    
    /**
     * Checks if the specified silo ID is identical to the logged in silo ID, 
     * if it's not then an illegal argument exception is thrown.
     */
    protected void checkSilo(SiloID siloID)
    {
        // Inherits isLoggedInSilo's rule: a null ID passes whenever a login silo exists.
        if (!isLoggedInSilo(siloID))
            throw new IllegalArgumentException("The silo ID specificed does not " +
                "match the session's silo ID");
    }
}
