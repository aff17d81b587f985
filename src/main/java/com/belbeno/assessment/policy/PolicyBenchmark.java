package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.platform.specification.PlatformSpecification;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.XCCDFValidatorFactory;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A policy benchmark (an XCCDF benchmark) of a silo, or a global one: its policies, the schema
 * and resolved document it was loaded from, and when it was created, loaded and deleted.
 */
public class PolicyBenchmark extends BasePolicyObject<PolicyBenchmarkID> implements IPolicyItemParent {

    private PolicyBenchmarkID m_typedID;
    private String m_name;
    private SupportedSchema m_schema;
    private List<Policy> m_policies = new ArrayList<>();
    private PolicyCategoryID m_policyCategoryID;
    private PolicySource m_policySource;
    private String m_resolvedData;
    private String m_hash;
    private Date m_creationDate;
    private Date m_loadedDate;
    private Date m_deletedDate;
    private boolean m_deleted;
    private int m_benchmarkFrameworkVersion;
    private PlatformSpecification m_platformSpecification;

    /** The categories of the built-in benchmarks, as they were given to them. */
    private static final Map<PolicyBenchmarkID, PolicyCategoryID> ms_builtInCategoryIDs = new ConcurrentHashMap<>();

    public PolicyBenchmark(String name, String version, SupportedSchema schema, SiloID siloID) {
        this(new PolicyBenchmarkID(name, version, siloID), name, version, schema);
    }

    public PolicyBenchmark(PolicyBenchmarkID id, SupportedSchema schema) {
        this(id, id.getID(), id.getVersion(), schema);
    }

    /**
     * A copy of the benchmark's values, with copies of its policies that keep their IDs until
     * the caller gives them new ones.
     */
    public PolicyBenchmark(PolicyBenchmark source) {
        this(source.m_typedID, source.m_name, source.getVersion(), source.m_schema);
        setTitle(source.getTitle());
        setDescription(source.getDescription());
        m_policyCategoryID = source.m_policyCategoryID;
        m_policySource = source.m_policySource;
        m_resolvedData = source.m_resolvedData;
        m_hash = source.m_hash;
        m_benchmarkFrameworkVersion = source.m_benchmarkFrameworkVersion;
        m_platformSpecification = source.m_platformSpecification;
        m_creationDate = source.m_creationDate;
        m_loadedDate = source.m_loadedDate;
        m_deletedDate = source.m_deletedDate;
        m_deleted = source.m_deleted;
        for (Policy policy : source.m_policies) {
            Policy copy = new Policy(policy);
            copy.setPolicyBenchmark(this);
            m_policies.add(copy);
        }
    }

    private PolicyBenchmark(PolicyBenchmarkID id, String name, String version, SupportedSchema schema) {
        super(version);
        m_typedID = id;
        m_name = name;
        m_schema = schema;
    }

    /**
     * @return whether the benchmark is a built-in one, whose scope is global
     */
    public static boolean isBuiltInBenchmark(PolicyBenchmarkID id) {
        return id != null && MultiTenancyScope.GLOBAL.equals(id.getScope());
    }

    public boolean isBuiltInBenchmark() {
        return isBuiltInBenchmark(m_typedID);
    }

    @Override
    public PolicyBenchmarkID getTypedID() {
        return m_typedID;
    }

    /**
     * Gives the benchmark another identifier, of another name, version or silo.
     */
    public void setTypedID(PolicyBenchmarkID typedID) {
        m_typedID = typedID;
        m_name = typedID.getID();
    }

    @Override
    public String getID() {
        return m_name;
    }

    @Override
    public PolicyBenchmark getBenchmark() {
        return this;
    }

    @Override
    public PolicyItemParentType getParentType() {
        return PolicyItemParentType.BENCHMARK;
    }

    public SupportedSchema getSchema() {
        return m_schema;
    }

    /**
     * @return the validator that reads and writes documents of the benchmark's schema
     */
    public IValidator getValidator() throws ValidatorException {
        return XCCDFValidatorFactory.getInstance().getValidator(m_schema.getVersion());
    }

    public List<Policy> getPolicies() {
        return m_policies;
    }

    public void setPolicies(List<Policy> policies) {
        m_policies = policies;
    }

    public void addPolicy(Policy policy) {
        m_policies.add(policy);
    }

    /**
     * @return the policy of the identifier, or null if the benchmark has none
     */
    public Policy getPolicy(PolicyID policyID) {
        for (Policy policy : m_policies) {
            if (policy.getTypedID().equals(policyID)) {
                return policy;
            }
        }
        return null;
    }

    public Set<PolicyID> getPolicyIDs() {
        Set<PolicyID> ids = new LinkedHashSet<>();
        for (Policy policy : m_policies) {
            ids.add(policy.getTypedID());
        }
        return ids;
    }

    /**
     * @return the checks of all the rules of all the policies
     */
    public List<PolicyCheckID> getAllPolicyCheckIDs() {
        Set<PolicyCheckID> ids = new LinkedHashSet<>();
        for (Policy policy : m_policies) {
            ids.addAll(policy.getAllPolicyCheckIDs());
        }
        return new ArrayList<>(ids);
    }

    public PolicyCategoryID getPolicyCategoryID() {
        return m_policyCategoryID;
    }

    public void setPolicyCategoryID(PolicyCategoryID policyCategoryID) {
        m_policyCategoryID = policyCategoryID;
        if (policyCategoryID != null && isBuiltInBenchmark()) {
            ms_builtInCategoryIDs.put(m_typedID, policyCategoryID);
        }
    }

    /**
     * @return the category of the built-in benchmark, or null if no built-in benchmark of the ID
     *         was given one
     */
    public static PolicyCategoryID getBuiltInCategoryID(PolicyBenchmarkID id) {
        return ms_builtInCategoryIDs.get(id);
    }

    public PolicySource getPolicySource() {
        return m_policySource;
    }

    public void setPolicySource(PolicySource policySource) {
        m_policySource = policySource;
    }

    /**
     * @return the name of the archive that the benchmark's source is: the last part of its path,
     *         null without a source
     */
    public String getArchiveName() {
        if (m_policySource == null) {
            return null;
        }
        String path = m_policySource.getFullPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the resolved XCCDF document
     */
    public String getResolvedData() {
        return m_resolvedData;
    }

    public void setResolvedData(String resolvedData) {
        m_resolvedData = resolvedData;
    }

    /**
     * Sets the resolved data to the XCCDF document of the benchmark proxy.
     *
     * @throws ValidatorException if the document cannot be written in its schema
     */
    public void setResolvedData(IXCCDFBenchmarkProxy<?, ?> benchmark) throws ValidatorException {
        StringWriter document = new StringWriter();
        XCCDFValidatorFactory.getInstance().getValidator(benchmark.getSchema().getVersion()).marshal(benchmark.getProxiedItem(), document, true);
        m_resolvedData = document.toString();
    }

    public String getHash() {
        return m_hash;
    }

    public void setHash(String hash) {
        m_hash = hash;
    }

    public Date getCreationDate() {
        return m_creationDate;
    }

    public void setCreationDate(Date creationDate) {
        m_creationDate = creationDate;
    }

    public Date getLoadedDate() {
        return m_loadedDate;
    }

    public void setLoadedDate(Date loadedDate) {
        m_loadedDate = loadedDate;
    }

    public Date getDeletedDate() {
        return m_deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        m_deletedDate = deletedDate;
    }

    public boolean isDeleted() {
        return m_deleted;
    }

    public void setDeleted(boolean deleted) {
        m_deleted = deleted;
    }

    /**
     * @return the version of the policy check framework that the benchmark's content is for
     */
    public int getBenchmarkFrameworkVersion() {
        return m_benchmarkFrameworkVersion;
    }

    public void setBenchmarkFrameworkVersion(int benchmarkFrameworkVersion) {
        m_benchmarkFrameworkVersion = benchmarkFrameworkVersion;
    }

    /**
     * @return the platforms that the benchmark applies to, or null if it names none
     */
    public PlatformSpecification getPlatformSpecification() {
        return m_platformSpecification;
    }

    public void setPlatformSpecification(PlatformSpecification platformSpecification) {
        m_platformSpecification = platformSpecification;
    }
}
