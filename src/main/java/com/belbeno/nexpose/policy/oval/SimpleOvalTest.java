/*
 * Holds the identity, evaluation settings and referenced OVAL objects and states of one test. Both
 * constructors pass the test ID, version, benchmark ID and rule ID through Contracts.nonNullValue
 * before storing them. Existence and operator start at AT_LEAST_ONE_EXISTS and AND, and only the
 * second constructor can replace them. The surrogate ID, objects and states are filled in
 * afterwards through setters. Equality and hash code use only the benchmark ID, rule ID, test ID,
 * version, existence, check and operator.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.contracts.Contracts;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyRuleID;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class that represents a single OVAL test.
 *
 */
public class SimpleOvalTest
{
    private String                             m_id;
    /**
     * Stays null until setSurrogateID is called, and is left out of equals and hashCode.
     */
    private OvalTestSurrogateID                m_uid;
    private Integer                            m_version;
    /**
     * Kept by the four-argument constructor, and by the seven-argument one when it is given a null
     * existence.
     */
    private OvalExistenceEnumeration           m_existence  = OvalExistenceEnumeration.AT_LEAST_ONE_EXISTS;
    /**
     * Has no default, so it is null after the four-argument constructor and whenever null is
     * passed to the seven-argument one.
     */
    private OvalCheckEnumeration               m_check;
    private OvalOperatorEnumeration            m_operator   = OvalOperatorEnumeration.AND;
    private PolicyBenchmarkID                  m_benchmarkID;

    // The ID of the rule this test belongs to:
    private PolicyRuleID                       m_ruleID;

    /**
     * Both lists start empty and are replaced, not appended to, by setObjects and setStates;
     * neither list affects equality.
     */
    private List<IOvalObject>                  m_objects    = new LinkedList<IOvalObject>();
    private List<IOvalState>                   m_states     = new LinkedList<IOvalState>();

    /**
     * Leaves check null and existence and operator at their field defaults.
     */
    public SimpleOvalTest(String       testId, 
                          Integer      version, 
                          PolicyBenchmarkID benchmarkID,
                          PolicyRuleID ruleID)
    {
        this.m_id = Contracts.<String> nonNullValue(testId, "test ID");

        this.m_version = Contracts.<Integer> nonNullValue(version, "test version");

        this.m_benchmarkID = Contracts.<PolicyBenchmarkID> nonNullValue(benchmarkID, "benchmark ID");

        this.m_ruleID = Contracts.<PolicyRuleID>nonNullValue(ruleID, "rule ID");
    }

    public SimpleOvalTest(String                  testId, 
                          Integer                 version, 
                          PolicyBenchmarkID          benchmarkID,
                          PolicyRuleID            ruleID,
                          OvalExistenceEnumeration existence, 
                          OvalCheckEnumeration     check, 
                          OvalOperatorEnumeration  operator)
    {
        this.m_id = Contracts.<String> nonNullValue(testId, "test ID");

        this.m_version = Contracts.<Integer> nonNullValue(version, "test version");

        // Unlike the identity fields, check is stored without a null check.
        this.m_check = check;

        this.m_benchmarkID = Contracts.<PolicyBenchmarkID> nonNullValue(benchmarkID, "benchmark ID");

        this.m_ruleID = Contracts.<PolicyRuleID>nonNullValue(ruleID, "rule ID");

        // A null argument keeps the field default rather than overwriting it, so passing null
        // existence and null operator gives AT_LEAST_ONE_EXISTS and AND.
        if (existence != null)
        {
            this.m_existence = existence;
        }
        if (operator != null)
        {
            this.m_operator = operator;
        }
    }

    /**
     * No null check, so passing null clears a previously set surrogate ID.
     */
    public void setSurrogateID(OvalTestSurrogateID surrogateID)
    {
        this.m_uid = surrogateID;
    }

    public void setObjects(List<IOvalObject> objects)
    {
        this.m_objects = Contracts.<List<IOvalObject>> nonNullValue(objects, "OVAL objects");
    }

    public void setStates(List<IOvalState> states)
    {
        this.m_states = Contracts.<List<IOvalState>> nonNullValue(states, "OVAL states");
    }

    public PolicyBenchmarkID getBenchmarkID()
    {
        return m_benchmarkID;
    }

    public PolicyRuleID getRuleID()
    {
        return m_ruleID;
    }

    public String getID()
    {
        return m_id;
    }

    public Integer getVersion()
    {
        return m_version;
    }

    public OvalExistenceEnumeration getExistence()
    {
        return m_existence;
    }

    public OvalCheckEnumeration getCheck()
    {
        return m_check;
    }

    public OvalOperatorEnumeration getOperator()
    {
        return m_operator;
    }

    public OvalTestSurrogateID getSurrogateID()
    {
        return m_uid;
    }

    /**
     * Returns the held list itself, so a caller adding to it changes this test's objects.
     */
    public List<IOvalObject> getObjects()
    {
        return m_objects;
    }

    /**
     * Returns the held list itself, as getObjects does.
     */
    public List<IOvalState> getStates()
    {
        return m_states;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object thing)
	{
		boolean result = true;

		if (thing == null)
		{
			result = false;
		}
		else if (thing == this)
		{
			result = true;
		}
		else if (!(thing instanceof SimpleOvalTest))
		{
			result = false;
		}
		else
		{
			SimpleOvalTest otherThing = (SimpleOvalTest) thing;

			// Objects.equals treats two nulls as equal, so two tests that both lack a check still
			// match on it. Two tests with the same seven fields but different object or state
			// lists are equal.
			result = (Objects.equals(m_benchmarkID, otherThing.getBenchmarkID()) &&
					  Objects.equals(m_ruleID, otherThing.getRuleID()) &&
					  Objects.equals(m_id, otherThing.getID()) &&
					  Objects.equals(m_version, otherThing.getVersion()) &&
					  Objects.equals(m_existence, otherThing.getExistence()) &&
					  Objects.equals(m_check, otherThing.getCheck()) &&
					  Objects.equals(m_operator, otherThing.getOperator()));
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Appends the same seven fields that equals compares, so tests that are equal always
		// produce the same hash.
		HashCodeBuilder builder = new HashCodeBuilder();

		builder.append(m_benchmarkID);
		builder.append(m_ruleID);
		builder.append(m_id);
		builder.append(m_version);
		builder.append(m_existence);
		builder.append(m_check);
		builder.append(m_operator);

		return builder.hashCode();
	}
}
