/*
 * Describes one product update for JSON output. Each getter's @JsonProperty fixes the JSON key
 * name. Every setter except setCurrent returns this, so calls can be chained.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProductUpdateDTO {
    private String m_version;
    private long m_updateID;
    private long m_date;
    private boolean m_isLatest;
    private boolean m_isInstalled;
    private boolean m_isCurrent;

    /**
     * Jackson can use this no-argument constructor to create an instance before it applies the
     * setters.
     */
    public ProductUpdateDTO() { }

    public ProductUpdateDTO(String version, long updateID, long date, boolean isLatest,
                            boolean isInstalled, boolean isCurrent) {
        m_version = version;
        m_updateID = updateID;
        m_date = date;
        m_isLatest = isLatest;
        m_isInstalled = isInstalled;
        m_isCurrent = isCurrent;
    }

    @JsonProperty("version")
    public String getVersion() {
        return m_version;
    }

    public ProductUpdateDTO setVersion(String version) {
        m_version = version;
        return this;
    }

    @JsonProperty("updateID")
    public long getUpdateID() {
        return m_updateID;
    }

    public ProductUpdateDTO setUpdateID(long updateID) {
        m_updateID = updateID;
        return this;
    }

    @JsonProperty("date")
    public long getDate() {
        return m_date;
    }

    public ProductUpdateDTO setDate(long date) {
        m_date = date;
        return this;
    }

    @JsonProperty("isLatest")
    public boolean isLatest() {
        return m_isLatest;
    }

    public ProductUpdateDTO setLatest(boolean isLatest) {
        m_isLatest = isLatest;
        return this;
    }

    @JsonProperty("isInstalled")
    public boolean isInstalled() {
        return m_isInstalled;
    }

    public ProductUpdateDTO setInstalled(boolean isInstalled) {
        m_isInstalled = isInstalled;
        return this;
    }

    /**
     * The JSON key is isCurrent even though the getter is named isCurrentVersion; the annotation
     * decides the key.
     */
    @JsonProperty("isCurrent")
    public boolean isCurrentVersion() {
        return m_isCurrent;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain of calls.
     */
    public void setCurrent(boolean isCurrent) {
        m_isCurrent = isCurrent;
    }
}
