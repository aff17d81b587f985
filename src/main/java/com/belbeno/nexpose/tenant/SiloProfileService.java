/*
 * Guards silo profile administration behind the global-all privilege and hands storage to a
 * SiloProfileRepository, which must be injected through the setter before any service call. The
 * list, get and delete methods first refuse with UNABLE_TO_PERFORM_OPERATION when the feature set
 * lacks multi-tenant support; create, update and the find methods do not check it. Create checks
 * id and name uniqueness before persisting. Update persists the change, collects the affected
 * silos and defers notifying the static list of post-update hooks until the admin transaction
 * commits. Repository lookup failures from the find methods are rewrapped as
 * SiloProfileServiceException so callers deal with one checked type.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloProfileLicenseModule;
import com.belbeno.nex.nsc.silo.SiloProfileReportTemplate;
import com.belbeno.nex.nsc.silo.SiloProfileRepository;
import com.belbeno.nex.nsc.silo.SiloProfileRepositoryException;
import com.belbeno.nex.nsc.silo.SiloProfileRestrictedReportSection;
import com.belbeno.nex.nsc.silo.SiloProfileScanEngine;
import com.belbeno.nex.nsc.silo.SiloProfileScanTemplate;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.tenant.SiloProfileServiceException.ErrorCode;
import com.belbeno.nexpose.tenant.service.ISiloProfilePostUpdateHook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The SiloProfileService manages SiloProfile related information.
 */
@Service
public class SiloProfileService
{
    /**
     * Left null by the constructor and set only through setSiloProfileRepository; the service
     * methods depend on it being injected first.
     */
    private SiloProfileRepository m_siloProfileRepository;
    /**
     * Static, so it is shared by every instance of the service; additions synchronize on the list
     * itself, and updateSiloProfile reads it inside the after-commit callback to notify the hooks
     * in insertion order.
     */
    private static List<ISiloProfilePostUpdateHook> ms_updateHooks = new ArrayList<ISiloProfilePostUpdateHook>();

    /**
     * Leaves the repository unset; setSiloProfileRepository must be called before any other method
     * is used.
     */
    public SiloProfileService()
    {
    }

    public void setSiloProfileRepository( SiloProfileRepository repository )
    {
        m_siloProfileRepository = repository;
    }

    /**
     * Runs in the admin transaction, which rolls back if a SiloProfileServiceException escapes; a
     * null profile fails with NullPointerException before any repository access.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    @Transactional( value = "adminTxManager", rollbackFor = SiloProfileServiceException.class )
    public void createSiloProfile( SiloProfile toCreate ) throws SiloProfileServiceException
    {
        Objects.requireNonNull( toCreate, "Silo Profile to create cannot be null" );
        
        // Uniqueness is checked before persisting so that a duplicate id or name is reported with
        // a specific error code rather than reaching the store.
        validateUniquenessSiloProfile( toCreate );
        
        m_siloProfileRepository.persistSiloProfile( toCreate );
    }

    /**
     * The existence check, the update and the silo lookup all run in one admin transaction, and
     * hook notification is deferred until that transaction commits.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    @Transactional( value = "adminTxManager", rollbackFor = SiloProfileServiceException.class )
    public void updateSiloProfile( final SiloProfile siloProfile ) throws SiloProfileServiceException
    {
        Objects.requireNonNull( siloProfile, "Silo Profile to update cannot be null" );

        // A missing profile is rejected with a message-only exception, so getErrorCode returns
        // null in this case; the exception also triggers rollback.
        if ( !m_siloProfileRepository.siloProfileExists( siloProfile.getID() ) )
        {
            throw new SiloProfileServiceException( "The silo profile " + siloProfile.getName() + " does not exist" );
        }

        m_siloProfileRepository.updateSiloProfile( siloProfile );

        // The silo set is read inside the transaction, right after the update, and captured as
        // final so that the callback hands the same set to every hook.
        final Set _toUpdateSilos = m_siloProfileRepository.getSilosForProfile( siloProfile.getID() );

        // notify the hooks only once the update has been committed
        TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter()
        {
            // Called only after a successful commit; on rollback it never runs, so no hook is told
            // about an update that did not persist.
            public void afterCommit()
            {
                SiloProfileID id = siloProfile.getID();
                for ( ISiloProfilePostUpdateHook hook : ms_updateHooks )
                {
                    // Each hook receives the same profile id and the same silo set; a hook
                    // registered twice is called twice.
                    hook.siloProfileUpdate( id, (Collection)_toUpdateSilos );
                }
            }
        } );
    }

    /**
     * Like the other list and get methods, this throws UNABLE_TO_PERFORM_OPERATION before touching
     * the repository when multi-tenant support is off.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfile> getSiloProfiles() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.findSiloProfiles();
    }

    /**
     * Returns whatever the repository finds for the id; this service adds no not-found handling of
     * its own.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public SiloProfile getSiloProfile( SiloProfileID siloProfileID ) throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.findSiloProfile( siloProfileID );
    }

    /**
     * Checks multi-tenant support, then refuses deletion while any silo still references the
     * profile, all inside the admin transaction.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    @Transactional( value = "adminTxManager", rollbackFor = SiloProfileServiceException.class )
    public void deleteSiloProfile( SiloProfileID id ) throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        
        /* Refuse to delete a profile that is still referenced by silos. */
        if ( m_siloProfileRepository.getSiloCountForProfile( id ) > 0 )
        {
            // The id is passed as the single argument so the caller can report which profile is in
            // use; for example, a count of 2 raises SILO_REFERENCED with arguments [id] and
            // nothing is deleted.
            throw new SiloProfileServiceException( ErrorCode.SILO_REFERENCED,
                    "Silos are referencing this silo profile. Cannot delete", id );
        }

        m_siloProfileRepository.deleteSiloProfile( id );
    }

    /**
     * Returns the repository's full collection of license modules, gated on multi-tenant support
     * like the other list methods.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfileLicenseModule> getAllLicenseModules() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.getAllLicenseModules();
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfileScanTemplate> getAllScanTemplates() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.getAllScanTemplates();
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfileReportTemplate> getAllReportTemplates() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.getAllReportTemplates();
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfileScanEngine> getAllScanEngines() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.getAllScanEngines();
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<SiloProfileRestrictedReportSection> getAllRestrictedReportSections()
            throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );
        return m_siloProfileRepository.getAllRestrictedReportSections();
    }

    /**
     * Returns the profile ids as strings rather than as SiloProfileID values.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public Collection<String> getSiloProfileIds() throws SiloProfileServiceException
    {
        if ( !FeatureSet.getFeatureSet().isMultiTenantSupported() )
            throw new SiloProfileServiceException( ErrorCode.UNABLE_TO_PERFORM_OPERATION, "Operation not allowed." );

        return m_siloProfileRepository.getSiloProfileIds();
    }

    /**
     * Unlike the list methods, the find methods skip the multi-tenant check; they pass the names
     * straight to the repository and wrap any SiloProfileRepositoryException.
     */
    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public List<SiloProfileLicenseModule> findLicModuleByNames( List<String> licenseModuleNames )
            throws SiloProfileServiceException
    {
        try
        {
            return m_siloProfileRepository.findLicenseModuleId( licenseModuleNames );
        } catch ( SiloProfileRepositoryException e )
        {
            // An exception built from a cause alone carries no error code or arguments, so
            // getErrorCode and getArguments both return null for it.
            throw new SiloProfileServiceException( e );
        }
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public List<SiloProfileScanTemplate> findScanTemplateByNames( List<String> scanTemplateIds )
            throws SiloProfileServiceException
    {
        try
        {
            return m_siloProfileRepository.findScanTemplateId( scanTemplateIds );
        } catch ( SiloProfileRepositoryException e )
        {
            throw new SiloProfileServiceException( e );
        }
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public List<SiloProfileReportTemplate> findReportTemplateByNames( List<String> reportTemplateIds )
            throws SiloProfileServiceException
    {
        try
        {
            return m_siloProfileRepository.findReportTemplateId( reportTemplateIds );
        } catch ( SiloProfileRepositoryException e )
        {
            throw new SiloProfileServiceException( e );
        }
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public List<SiloProfileScanEngine> findScanEngineByNames( List<String> scanEngineNames )
            throws SiloProfileServiceException
    {
        try
        {
            return m_siloProfileRepository.findScanEngineId( scanEngineNames );
        } catch ( SiloProfileRepositoryException e )
        {
            throw new SiloProfileServiceException( e );
        }
    }

    @RequiresPrivilege( value = Privilege.GLOBAL_ALL_PRIVILEGE )
    public List<SiloProfileRestrictedReportSection> findRestrictedReportSections( List<String> restrictedSectionNames )
            throws SiloProfileServiceException
    {
        try
        {
            return m_siloProfileRepository.findRestrictedReportSectionId( restrictedSectionNames );
        } catch ( SiloProfileRepositoryException e )
        {
            throw new SiloProfileServiceException( e );
        }
    }

    /**
     * Adds a hook that is run after a silo profile is updated within the SiloProfileService
     */
    public static void addSiloProfilePostUpdateHook( ISiloProfilePostUpdateHook updateHook )
    {
        // Null hooks are rejected here so that the after-commit loop never calls a method on null.
        if ( updateHook == null )
            throw new IllegalArgumentException( "hook cannot be null." );

        // Additions lock the shared list; nothing prevents the same hook from being added more
        // than once.
        synchronized ( ms_updateHooks )
        {
            ms_updateHooks.add( updateHook );
        }
    }

    /**
     * Ensures that this information does not already exist
     * 
     * @param toCreate
     * @throws SiloProfileServiceException
     */
    private void validateUniquenessSiloProfile( SiloProfile toCreate ) throws SiloProfileServiceException
    {
        // Both existence checks run before any decision, so a clash on id and on name at once maps
        // to the combined error code.
        SiloProfileID identifier = toCreate.getID();

        boolean existsId = m_siloProfileRepository.siloProfileExists( identifier );
        boolean existsName = false;
        // A null name skips the name lookup, so in that case only the id can clash.
        if ( toCreate.getName() != null )
        {
            existsName = m_siloProfileRepository.siloProfileExists( toCreate.getName() );
        }

        // if we have both this identifier and this name
        if ( existsId && existsName )
        {

            // The arguments are the raw id value followed by the name, while the message names
            // only the identifier.
            throw new SiloProfileServiceException( ErrorCode.SILO_PROFILE_NAME_AND_ID_ALREADY_EXISTS,
                    "Failed to create a new silo profile. A silo profile already exists with the identifier '"
                            + identifier + "'.",
                    toCreate.getID().getID(),
                    toCreate.getName() );

        }
        else if ( existsId )
        {

            // Reached when only the id clashes; the single argument is the raw id value.
            throw new SiloProfileServiceException( ErrorCode.SILO_PROFILE_ALREADY_EXISTS,
                    "Failed to create a new silo profile. A silo profile already exists with the identifier '"
                            + identifier + "'.",
                    toCreate.getID().getID() );

        }
        else if ( existsName )
        {

            // Reached when only the name clashes, for example a new id paired with an existing
            // name; the single argument is the name.
            throw new SiloProfileServiceException( ErrorCode.SILO_PROFILE_NAME_ALREADY_EXISTS,
                    "Failed to create a new silo profile. A silo profile already exists with the name '"
                            + toCreate.getName() + "'.",
                    toCreate.getName() );

        }

    }
}
