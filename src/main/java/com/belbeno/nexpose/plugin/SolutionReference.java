/*
 * Points at a solution by its SolutionNaturalID and records how it relates as a small integer type
 * code, parsed from text by getReferenceType. Equality and hashing use the solution ID alone.
 */
package com.belbeno.nexpose.plugin;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;

import java.io.Serializable;

/**
 * Reference to a solution.
 */
public class SolutionReference implements ISolutionReference, Serializable {
  private static final long serialVersionUID = 1413461930984983214L;
  
  private int               m_refType;
  private SolutionNaturalID m_id;

  /**
   * Maps the type name to a code: patch 1, rollup 2, workaround 3, prereq 4, alias 5. Matching is
   * case-sensitive, so "Patch" throws like any unknown name, and null throws too.
   */
  public static int getReferenceType(String refTypeString) {
    int refType = 0;
    
    if (refTypeString == null) {
      throw new RuntimeException("Solution ref type must not be null");
    }
    else if (refTypeString.equals("patch")) {
      refType = 1;
    }
    else if (refTypeString.equals("rollup")) {
      refType = 2;
    }
    else if (refTypeString.equals("workaround")) {
      refType = 3;
    }
    else if (refTypeString.equals("prereq")) {
      refType = 4;
    }
    else if (refTypeString.equals("alias")) {
      refType = 5;
    }
    else {
      throw new RuntimeException("Invalid solution ref type: " + refTypeString);
    }
    
    return refType;
  }
  
  public SolutionReference(SolutionNaturalID id, int refType) {
    m_id = (SolutionNaturalID) Contracts.nonNullValue(id, "id");
    m_refType = refType;
  }
  
  public SolutionNaturalID getSolutionID() {
    return m_id;
  }

  public int getReferenceType() {
    return m_refType;
  }
  
  /**
   * Stores the value as given; hashing and equality are unaffected because they use only the ID.
   */
  public void setReferenceType(int refType) {
    m_refType = refType;
  }
  
  @Override
  public int hashCode() {
    return m_id.hashCode();
  }

  /**
   * Any ISolutionReference with an equal solution ID counts as equal, whatever its reference type,
   * so a patch and an alias to the same solution are equal.
   */
  @Override
  public boolean equals(final Object obj) {
    boolean equal = false;
    if (obj instanceof ISolutionReference) {
      final ISolutionReference other = (ISolutionReference) obj;
      equal = m_id.equals(other.getSolutionID());
    }
    return equal;
  }
}
