/*
 * Mutable bean describing one backup. It holds the backup's time, description, version, length,
 * name, database version and two flags. Each value has its own getter and setter, and nothing
 * checks or derives any value. The description starts with a fixed default label until
 * setDescription replaces it. Every other field starts as null or false.
 */
package com.belbeno.nexpose.admin;

public class Backup {
	private String m_time;
	private String m_description = "Nexpose backup";
	private String m_version;
	/**
	 * Length is a boxed Long, so it stays null until setLength is called. getLength can therefore
	 * return null, and unboxing that result into a long throws NullPointerException.
	 */
	private Long m_length;
	private String m_name;
	private boolean m_restorable;
	private String m_postgresVersion;
	private boolean m_platformIndependent;

	public String getTime() {
		return m_time;
	}

	public void setTime(String time) {
		m_time = time;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public Long getLength() {
		return m_length;
	}

	public void setLength(Long length) {
		m_length = length;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public boolean isRestorable() {
		return m_restorable;
	}

	public void setRestorable(boolean restorable) {
		this.m_restorable = restorable;
	}

	public String getPostgresVersion() {
		return this.m_postgresVersion;
	}

	public void setPostgresVersion(String postgresVersion) {
		this.m_postgresVersion = postgresVersion;
	}

	public boolean isPlatformIndependent() {
		return this.m_platformIndependent;
	}

	public void setPlatformIndependent(boolean platformIndependent) {
		this.m_platformIndependent = platformIndependent;
	}
}
