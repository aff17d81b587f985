package com.belbeno.nexpose.credentials.restriction;

/**
 * Contract for a resource/credential restriction. A restriction asserts facet of a resource. In the case of a host object, therefore,
 * a restriction might be able to assert attributes of it like the host's address or port.
 *
 */
public interface IRestriction
{

	/**
	 * The data types that can be used to determine whether a resource matches restrictions
	 */
	public enum DataType
    {
        /**
         * Names the kind of value being tested. Restrictions built on Restriction return false for
         * any DataType they were not made for.
         */
        PORT, ADDRESS
    }

    /**
     * 
     * @return  The type of the restriction
     */
    public RestrictionType getType();

    /**
     * Asserts that the given instance matches the restriction.
     *
     * @param   instance    The instance to make the assertion about
     * @param   type        The type of instance
     *
     * @return  <code>true</code> if the instance matches the condition
     */
    public boolean matches( Object instance, DataType type );
}
