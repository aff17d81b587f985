package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;

import java.util.ArrayList;
import java.util.List;

/**
 * The complex check of an XCCDF 1.2 rule, seen as one check: it refers to the contents of all the
 * checks that it combines.
 */
public class XCCDFComplexCheck12Proxy implements IXCCDFCheckProxy {

    private final ComplexCheckType m_complexCheck;

    public XCCDFComplexCheck12Proxy(ComplexCheckType complexCheck) {
        if (complexCheck == null) {
            throw new IllegalArgumentException("The complex check cannot be null.");
        }
        m_complexCheck = complexCheck;
    }

    public ComplexCheckType getProxiedItem() {
        return m_complexCheck;
    }

    /**
     * @return the href and the name of each content of the checks, nested ones included, in
     *         document order
     */
    @Override
    public List<Pair<String, String>> getCheckContentReferences() {
        List<Pair<String, String>> references = new ArrayList<>();
        addReferences(m_complexCheck, references);
        return references;
    }

    private static void addReferences(ComplexCheckType complexCheck, List<Pair<String, String>> references) {
        for (Object check : complexCheck.getChecksAndComplexChecks()) {
            if (check instanceof ComplexCheckType) {
                addReferences((ComplexCheckType) check, references);
            } else if (check instanceof CheckType) {
                for (CheckContentRefType reference : ((CheckType) check).getCheckContentReves()) {
                    references.add(new Pair<>(reference.getHref(), reference.getName()));
                }
            }
        }
    }

    /**
     * @return null: a complex check has no selector, its checks have theirs
     */
    @Override
    public String getSelector() {
        return null;
    }

    @Override
    public boolean getNegate() {
        return m_complexCheck.isNegate();
    }
}
