package com.belbeno.nexpose.admin;

import com.belbeno.multitenant.silo.SiloID;

/**
 * Interface to be implemented by objects needing to be notified when a user
 * entry is saved.
 */
public interface IUserSaveHook
{
    /**
     * Constant indicating the userID has been modified
     */
    public static final int CHANGED_LOGIN = (1 << 0);

    /**
     * Constant indicating the user full name has been modified
     */
    public static final int CHANGED_FULLNAME = (1 << 1);

    /**
     * Constant indicating the user email address has been modified
     */
    public static final int CHANGED_EMAIL = (1 << 2);

    /**
     * Constant indicating the user password has been modified
     */
    public static final int CHANGED_PASSWORD = (1 << 3);

    /**
     * Constant indicating the admin status has been modified
     */
    public static final int CHANGED_ADMIN = (1 << 4);

    /**
     * Constant indicating the active status has been modified
     */
    public static final int CHANGED_ENABLED = (1 << 6);

    /**
     * Constant indicating the user sites have been modified
     */
    public static final int CHANGED_SITES = (1 << 7);

    /**
     * Constant indicating the user's group membership has been modified
     */
    public static final int CHANGED_GROUPS = (1 << 8);

    /**
     * Constant indicating the user roles have been modified
     */
    public static final int CHANGED_ROLES = (1 << 9);

    /**
     * Called to notify this object that a new or updated security user entry
     * has been saved into the silo configuration.
     * 
     * @param oldValue Value of the user before the updates were made. THIS
     * VALUE SHOULD BE TREATED AS READ ONLY.
     * @param newValue Value now stored in the silo configuration.
     * @param changedFields Flag indicating the fields that have changed.
     */
    public void userSaved(SiloID siloID, UserConfig oldValue, UserConfig newValue, int changedFields);
}
