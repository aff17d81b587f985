package com.belbeno.assessment.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Objects;

/**
 * Base of the objects of a policy benchmark: the benchmark, its policies and their groups, rules
 * and values. Each has an identifier, a version, a title and a description.
 *
 * @param <T> the identifier type
 */
public abstract class BasePolicyObject<T extends BasePolicyObjectID> {

    private String m_version;
    private String m_title;
    private String m_description;

    protected BasePolicyObject(String version) {
        m_version = version;
    }

    /**
     * @return the identifier
     */
    public abstract T getTypedID();

    /**
     * @return the benchmark that the object belongs to
     */
    public abstract PolicyBenchmark getBenchmark();

    /**
     * @return the name of the object within its benchmark
     */
    public String getID() {
        return getTypedID().getID();
    }

    public String getVersion() {
        return m_version;
    }

    public void setVersion(String version) {
        m_version = version;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * @return the silo of the object's benchmark, null for a global benchmark or an unknown one
     */
    public SiloID getSiloID() {
        return getBenchmark() == null ? null : getBenchmark().getTypedID().getSiloID();
    }

    /**
     * @return the scope of the object's benchmark, null for an unknown benchmark
     */
    public MultiTenancyScope getScope() {
        return getBenchmark() == null ? null : getBenchmark().getTypedID().getScope();
    }

    /**
     * @return whether the object belongs to a built-in benchmark, which all silos share
     */
    public boolean isGlobal() {
        return getBenchmark() != null && PolicyBenchmark.isBuiltInBenchmark(getBenchmark().getTypedID());
    }

    /**
     * Tells the walker whether the new version of this object differs from it.
     */
    public void findDifferences(BasePolicyObject<?> newObject, IPolicyChangeWalker walker) {
        if (!sameContent(newObject)) {
            walker.changedPolicyObject(this, newObject);
        }
    }

    /**
     * @return whether the other object has the same title, description and version; subclasses
     *         add what else they hold
     */
    protected boolean sameContent(BasePolicyObject<?> other) {
        return Objects.equals(m_title, other.m_title) && Objects.equals(m_description, other.m_description) && Objects.equals(m_version, other.m_version);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getTypedID();
    }
}
