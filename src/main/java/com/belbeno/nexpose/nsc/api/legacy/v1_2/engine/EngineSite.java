package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.util.NumberUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A site assigned to a scan engine.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class EngineSite {

  /**
   * Public and documented default constructor. It leaves an invalid instance that will need to be
   * populated with data. This constructor is required for frameworks like JAXB to operate properly
   * when deserializing objects in to their Java equivalent.
   */
  public EngineSite() {}

  /**
   * Constructs a new site object with the specified ID.
   *
   * @param id The site identifier.
   */
  public EngineSite(int id)  {
    setID(id);
  }

  /**
   * Creates a new site.
   *
   * @param id The site identifer.
   * @param name The site name.
   */
  public EngineSite(int id, String name) {
    // Both values go through their setters, so an invalid ID throws before the name is checked.
    this(id);
    setName(name);
  }

  /**
   * Gets the site identifier.
   *
   * @return The site ID.
   */
  @XmlAttribute(name = "id")
  @XmlSchemaType(name = "positiveInteger")
  public int getID() {
    return m_id;
  }

  /**
   * Sets the site identifier.
   *
   * @param id The site ID.
   */
  public void setID(int id)  {
    // Zero and negatives are rejected. The no-arg constructor skips this check and leaves the ID
    // at 0, so such an instance stays invalid until this is called.
    if (!NumberUtils.isPositive(id)) {
      throw new IllegalArgumentException("The site identifier must be a positive integer");
    }

    m_id = id;
  }

  /**
   * Gets the site name.
   *
   * @return The site's name.
   */
  @XmlAttribute(name = "name")
  public String getName() {
    return m_name;
  }

  /**
   * Sets the site name.
   *
   * @param name The site's name.
   */
  public void setName(String name) {
    // Null and empty names are rejected, but a whitespace-only name is accepted. Until this is
    // set, the name is null.
    if (name != null && !name.isEmpty()) {
      m_name = name;
    } else {
      throw new IllegalArgumentException("The engine name must be specified");
    }
  }

  /**
   * The site identifier.
   */
  protected int m_id;

  /**
   * The site name.
   */
  protected String m_name;
}
