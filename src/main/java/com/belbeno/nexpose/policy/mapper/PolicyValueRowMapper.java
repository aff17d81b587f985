/*
 * Builds a PolicyValue from each row of a policy value query, attached to the policy and parent
 * item given at construction. The operation_id and type_id columns are resolved through
 * PolicyOperatorType.getOperator and PolicyValueType.getType. The variable_id column is a single
 * string that PolicyValue.parseVariableIDsFromString turns into the value's variable IDs.
 */
package com.belbeno.nexpose.policy.mapper;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Policy Value row mapper.
 */
public class PolicyValueRowMapper extends BaseRowMapper<PolicyValue>
{
	 private Policy m_policy;

	  /** The parent Policy Item of all the mapped Policies in this row mapper. */
	  private IPolicyItemParent m_parentItem;
	  
	  public PolicyValueRowMapper(Policy policy, IPolicyItemParent parentItem)
	  {
	    m_policy = policy;
	    m_parentItem = parentItem;
	  }
	  
	  @Override
	  protected PolicyValue processRow (ResultSet rs)  throws SQLException
	  {
		  long valueID = rs.getLong("value_id");
		  String name = rs.getString("value_name");
		  PolicyOperatorType policyOperatorType = PolicyOperatorType.getOperator(rs.getString("operation_id"));
		  PolicyValueType policyValueType = PolicyValueType.getType(rs.getString("type_id"));
		  String value = rs.getString("value");
		  String version = rs.getString("version");
		  boolean hidden = rs.getBoolean("hidden");
		  String variableIDs = rs.getString("variable_id");
		  String title = rs.getString("title");
		  String description = rs.getString("description");
		  
		  // The type, operator and raw value string are fixed at construction, and the remaining
		  // fields are set afterwards.
		  PolicyValue policyValue = new PolicyValue(m_policy, name, version, m_parentItem, policyValueType, policyOperatorType, value);
		  policyValue.setHidden(hidden);
		  policyValue.setVariableIDs(PolicyValue.parseVariableIDsFromString(variableIDs));
		  // The value_id key becomes the unique ID only after construction, because the
		  // constructor takes no ID.
		  policyValue.getTypedID().setUniqueID(valueID);
		  policyValue.setDescription(description);
		  policyValue.setTitle(title);
		  
		  return policyValue;
	  }
}
