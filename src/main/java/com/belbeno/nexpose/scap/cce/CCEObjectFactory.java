package com.belbeno.nexpose.scap.cce;

import com.belbeno.assessment.policy.scap.cce.CCEParameter;
import com.belbeno.assessment.policy.scap.cce.CCEReference;
import com.belbeno.assessment.policy.scap.cce.CCEReferenceValue;
import com.belbeno.assessment.policy.scap.cce.CCETechnicalMechanism;
import com.belbeno.lang.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * The factory for creating the CCE data types
 **/
public class CCEObjectFactory
{
	/*** Member Variables ***********************************************************/
	private final Map<String, CCEParameter> m_cceParameters;
	/**
	 * Each map holds one instance per key, so repeated requests for a name return the same object.
	 * The maps are not synchronized.
	 */
	private final Map<String, CCETechnicalMechanism> m_cceTechnicalMechanisms;
	/**
	 * The lookup depends on Pair's equals and hashCode over the name and reference value.
	 */
	private final Map<Pair<String, CCEReferenceValue>, CCEReference> m_cceReferences;
	private final Map<String, CCEReferenceValue> m_cceReferenceValues;
	/********************************************************************************/
	
	
	/*** Constructors ***************************************************************/
	
	/**
	 * Creates a new instance of this class
	 */
	public CCEObjectFactory()
	{
		this.m_cceParameters = new HashMap<>();
		this.m_cceTechnicalMechanisms = new HashMap<>();
		this.m_cceReferences = new HashMap<>();
		this.m_cceReferenceValues = new HashMap<>();
	}
	/********************************************************************************/
	
	
	/*** Public Methods **********************************************************/

	/**
	 * Gets a cce parameter model object with the given name.
	 * @param parameterName representation of the parameter transport model
	 * @return a parameter model object representing the given parameter.
	 */
	public CCEParameter getCCEParameter(String parameterName){
		// Null names are rejected, so no map ever holds a null key.
		if(parameterName == null)
			throw new IllegalArgumentException("CCE parameter name cannot be null.");
		CCEParameter param = m_cceParameters.get(parameterName);
		if(param == null) {
			param = new CCEParameter(parameterName);
			m_cceParameters.put(parameterName, param);
		}
		return param;
	}

	/**
	 * Gets a cce technical mechanism model object with the given name.
	 * @param mechanismName representation of the technical mechanism transport model
	 * @return a technical mechanism model object representing the given mechanism.
	 */
	public CCETechnicalMechanism getCCETechnicalMechanism(String mechanismName){
		if(mechanismName == null)
			throw new IllegalArgumentException("CCE technical mechanism name cannot be null.");
		CCETechnicalMechanism mech = m_cceTechnicalMechanisms.get(mechanismName);
		if(mech == null) {
			mech = new CCETechnicalMechanism(mechanismName);
			m_cceTechnicalMechanisms.put(mechanismName, mech);
		}
		return mech;
	}

	/**
	 * Gets a cce reference object with the given name and  publisher reference value.
	 * @param referenceName The name of the reference that will be using or existing cce id
	 * @param referenceValue The value to designate the publisher to use the cce id
	 * @return a reference object representing the given name value pair
	 */
	public CCEReference getCCEReference(String referenceName, CCEReferenceValue referenceValue){
		if(referenceName == null)
			throw new IllegalArgumentException("CCE reference name cannot be null.");
		if(referenceValue == null)
			throw new IllegalArgumentException("CCE value cannot be null.");
		// A new Pair is built for the lookup and again for the store. Both must compare equal for
		// the cached reference to be found.
		CCEReference ref = m_cceReferences.get(new Pair(referenceName, referenceValue));
		if(ref == null) {
			ref = new CCEReference(referenceName, referenceValue);
			// Later calls with an equal name and reference value return this same instance.
			m_cceReferences.put(new Pair(referenceName, referenceValue), ref);
		}
		return ref;
	}

	/**
	 * Gets a cce reference value object with the given name
	 * @param referenceValueName representation of the reference value prefix used for the given publisher reference value
	 * @return a reference value object representing the given value
	 */
	public CCEReferenceValue getCCEReferenceValue(String referenceValueName){
		if(referenceValueName == null)
			throw new IllegalArgumentException("CCE reference value name cannot be null.");
		CCEReferenceValue  refVal = m_cceReferenceValues.get(referenceValueName);
		// Reference values are shared per name, so references built from the same name get the
		// same value object.
		if(refVal == null) {
			refVal = new CCEReferenceValue (referenceValueName);
			m_cceReferenceValues.put(referenceValueName, refVal);
		}
		return refVal;
	}
	/********************************************************************************/
}
