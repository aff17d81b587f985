/*
 * Immutable value holding a module name, base URI and version, each required to be non-null and
 * non-empty. The constructor sends every argument through a private setter that throws
 * IllegalArgumentException on bad input. equals and hashCode both use all three fields, so
 * instances behave correctly as map keys or set members.
 */
package com.belbeno.nexpose.vmware.nsx;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Describes an NSX Manager API module and version.
 */
@Immutable
public class APIModuleVersion {
  @NotNull
  @Size(min = 1)
  private String m_name;
  @NotNull
  @Size(min = 1)
  private String m_baseURI;
  @NotNull
  @Size(min = 1)
  private String m_version;

  /**
   * Constructor
   * @param name the module name
   * @param baseURI the module's base URI, relative to the API root
   * @param version the module's version in dotted format, e.g. 1.0.0
   */
  public APIModuleVersion(@NotNull String name, @NotNull String baseURI, @NotNull String version) {
    setName(name);
    setBaseURI(baseURI);
    setVersion(version);
  }

  /**
   * @return The module's name
   */
  @NotNull
  public String getName() { return m_name; }

  /**
   * @return The module's base URI relative to the API root
   */
  @NotNull
  public String getBaseURI() { return m_baseURI; }

  /**
   * @return The module's version
   */
  @NotNull
  public String getVersion() { return m_version; }

  @Override
  public boolean equals(Object obj) {
    // A null argument fails instanceof and returns false, and a subclass instance holding the same
    // three values compares equal.
    if (!(obj instanceof APIModuleVersion)) {
      return false;
    }

    APIModuleVersion other = (APIModuleVersion)obj;
    return Objects.equals(getName(), other.getName()) &&
        Objects.equals(getBaseURI(), other.getBaseURI()) &&
        Objects.equals(getVersion(), other.getVersion());
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps the two consistent.
    return Objects.hash(getName(), getBaseURI(), getVersion());
  }


  /**
   * The setters are private and called only from the constructor, so the fields never change once
   * an instance exists.
   */
  private void setName(@NotNull String name) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("invalid name: " + name);
    }
    m_name = name;
  }

  private void setBaseURI(@NotNull String baseURI) {
    if (baseURI == null || baseURI.isEmpty()) {
      throw new IllegalArgumentException("invalid baseURI: " + baseURI);
    }
    m_baseURI = baseURI;
  }

  private void setVersion(@NotNull String version) {
    if (version == null || version.isEmpty()) {
      throw new IllegalArgumentException("invalid version: " + version);
    }
    m_version = version;
  }
}
