package com.belbeno.nexpose.diagnostics;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds a registry of diagnostics.
 */
public class DiagnosticsManager
{
	private Set<Diagnostics> m_registeredDiagnostics;
	
	/**
	 * Constructs this object with no registered {@link Diagnostics}.
	 */
	public DiagnosticsManager()
	{
		m_registeredDiagnostics = new HashSet<Diagnostics>();
	}
	
	/**
	 * Gets all the registered diagnostics.
	 * @return A set of diagnostics.
	 */
	public Set<Diagnostics> getDiagnostics()
	{
		//Don't let this internal object be modified.
		return Collections.unmodifiableSet(m_registeredDiagnostics);
	}

	/**
	 * Gets a diagnostic by name.
	 * @param name The unique name of the diagnostic.
	 * @return The {@link Diagnostics} for the give name or <code>null</code> if not found.
	 */
	public Diagnostics getDiagnostic(String name)
	{
		for (Diagnostics diagnostic : m_registeredDiagnostics)
		{
			// Returns the first match in set iteration order. A registered diagnostic with a null
			// name throws NullPointerException here.
			if(diagnostic.getName().equals(name))
			{
				return diagnostic;
			}
		}
		return null;
	}
	
	/**
	 * @param diagnostics the m_diagnostics to set
	 */
	public void setDiagnostics(Set<Diagnostics> diagnostics)
	{
		// The given set is kept as is, not copied, so later changes to it also change this
		// registry.
		m_registeredDiagnostics = diagnostics;
	}
}
