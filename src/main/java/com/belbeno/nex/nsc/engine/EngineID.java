package com.belbeno.nex.nsc.engine;

import com.belbeno.logging.LogContext;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Objects;

/**
 * The ID of a scan engine or engine pool, with the scope that it is defined in.
 */
public class EngineID extends TypeSafeIntegerID
{
	/** The ID value of an engine that is not stored yet. */
	private static final int NEW_ENGINE_ID = -1;

	private MultiTenancyScope m_scope;

	/**
	 * An engine of the silo scope.
	 */
	public EngineID(Integer id)
	{
		this(MultiTenancyScope.SILO, id);
	}

	public EngineID(MultiTenancyScope scope, Integer id)
	{
		super(id);
		m_scope = scope;
	}

	public MultiTenancyScope getScope()
	{
		return m_scope;
	}

	public void setScope(MultiTenancyScope scope)
	{
		m_scope = scope;
	}

	/**
	 * @return Whether this is the ID of an engine that is not stored yet.
	 */
	public boolean isNewScanEngine()
	{
		return Integer.valueOf(NEW_ENGINE_ID).equals(getID());
	}

	public static LogContext engineIDContext(EngineID id)
	{
		return LogContext.context("Engine ID", id);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof EngineID && super.equals(obj) && m_scope == ((EngineID)obj).m_scope;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_scope);
	}
}
