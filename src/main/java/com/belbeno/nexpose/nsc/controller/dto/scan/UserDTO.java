/*
 * Carries one user's id, user name, full name, email and role as a plain bean with no logic.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

public
class UserDTO {
    private int m_userID;
    /**
     * Stored as m_name but exposed as the userName property through getUserName and setUserName.
     */
    private String m_name;
    private String m_fullName;
    private String m_email;
    private String m_role;


    public int getUserID() {
        return m_userID;
    }

    public void setUserID(int userID) {
        this.m_userID = userID;
    }

    public String getUserName() {
        return m_name;
    }

    public void setUserName(String name) {
        this.m_name = name;
    }

    public String getFullName() {
        return m_fullName;
    }

    public void setFullName(String fullName) {
        this.m_fullName = fullName;
    }

    public String getEmail() {
        return m_email;
    }

    public void setEmail(String email) {
        this.m_email = email;
    }

    public String getRole() {
        return m_role;
    }

    public void setRole(String role) {
        this.m_role = role;
    }
}
