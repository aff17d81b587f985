package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.assessment.policy.PolicyRuleSeverity;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.assessment.policy.platform.specification.PlatformCheckReference;
import com.belbeno.assessment.policy.platform.specification.PlatformSpecification;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Builds policy benchmarks from XCCDF 1.1.4 and 1.2 benchmark documents: a policy a profile (or
 * one policy of the benchmark's default selections where it has no profile), each holding the
 * groups, rules and values that the profile selects.
 */
public final class PolicyBenchmarkFactory {

    /** The namespace of XCCDF 1.1.4 documents. */
    public static final String XCCDF114_NAMESPACE = "http://checklists.nist.gov/xccdf/1.1";
    /** The namespace of XCCDF 1.2 documents. */
    public static final String XCCDF120_NAMESPACE = "http://checklists.nist.gov/xccdf/1.2";
    /** The check system of OVAL definitions. */
    public static final String OVAL_CHECK_SYSTEM = "http://oval.mitre.org/XMLSchema/oval-definitions-5";

    /** The check systems whose checks can be translated into policy checks. */
    public static final Set<String> SUPPORTED_CHECK_SYSTEMS = Collections.singleton(OVAL_CHECK_SYSTEM);

    private PolicyBenchmarkFactory() {
    }

    /**
     * @return the schema of the XCCDF benchmark document, or null if the file is not one
     */
    public static SupportedSchema getSchema(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            XMLStreamReader reader = newInputFactory().createXMLStreamReader(input);
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                        if (!"Benchmark".equals(reader.getLocalName())) {
                            return null;
                        }
                        return toSchema(reader.getNamespaceURI());
                    }
                }
                return null;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            return null;
        }
    }

    /**
     * Reads the XCCDF benchmark document.
     *
     * @param file the benchmark document
     * @param policySource the source of the benchmark: the archive that holds the document; the
     *        checks' sources are resolved within it
     * @param siloID the silo of the benchmark, null for a built-in one
     * @param frameworkVersion the version of the policy check framework that loads it
     * @return the benchmark, with its policies
     * @throws XCCDFParsingException if the file is no XCCDF benchmark
     */
    public static PolicyBenchmark createPolicyBenchmark(Path file, PolicySource policySource, SiloID siloID, int frameworkVersion)
        throws IOException, XCCDFParsingException {
        byte[] content = Files.readAllBytes(file);
        Element root = parse(file, content).getDocumentElement();
        SupportedSchema schema = toSchema(root.getNamespaceURI());
        if (schema == null || !"Benchmark".equals(root.getLocalName())) {
            throw new XCCDFParsingException("The file " + file.getFileName() + " is not an XCCDF 1.1.4 or 1.2 benchmark.");
        }
        String id = root.getAttribute("id");
        String version = text(child(root, "version"));
        if (id.isEmpty() || version == null) {
            throw new XCCDFParsingException("The benchmark of " + file.getFileName() + " has no id or version.");
        }

        PolicyBenchmark benchmark = new PolicyBenchmark(id, version, schema, siloID);
        benchmark.setTitle(text(child(root, "title")));
        benchmark.setDescription(text(child(root, "description")));
        benchmark.setPolicySource(policySource);
        benchmark.setBenchmarkFrameworkVersion(frameworkVersion);
        benchmark.setResolvedData(new String(content, StandardCharsets.UTF_8));
        benchmark.setHash(hash(content));
        // Created on the date of its status, else when its file was last written.
        Element status = child(root, "status");
        String statusDate = status == null ? "" : status.getAttribute("date");
        benchmark.setCreationDate(statusDate.isEmpty() ? new Date(Files.getLastModifiedTime(file).toMillis()) : java.sql.Date.valueOf(statusDate));
        benchmark.setPlatformSpecification(readPlatformSpecification(root));

        List<Element> profiles = children(root, "Profile");
        if (profiles.isEmpty()) {
            Policy policy = new Policy(benchmark, id, version);
            policy.setTitle(benchmark.getTitle());
            policy.setDescription(benchmark.getDescription());
            addItems(root, policy, policy, Collections.<String, Boolean>emptyMap(), Collections.<String, String>emptyMap(), siloID);
            benchmark.addPolicy(policy);
        } else {
            for (Element profile : profiles) {
                Map<String, Boolean> selections = new HashMap<>();
                for (Element select : children(profile, "select")) {
                    selections.put(select.getAttribute("idref"), Boolean.valueOf(select.getAttribute("selected")));
                }
                Map<String, String> valueSelectors = new HashMap<>();
                for (Element refine : children(profile, "refine-value")) {
                    valueSelectors.put(refine.getAttribute("idref"), refine.getAttribute("selector"));
                }
                String profileVersion = text(child(profile, "version"));
                Policy policy = new Policy(benchmark, profile.getAttribute("id"), profileVersion == null ? version : profileVersion);
                policy.setTitle(text(child(profile, "title")));
                policy.setDescription(text(child(profile, "description")));
                addItems(root, policy, policy, selections, valueSelectors, siloID);
                benchmark.addPolicy(policy);
            }
        }
        return benchmark;
    }

    /**
     * Adds the selected values, rules and groups under the element to the parent item.
     *
     * @return whether a rule was selected
     */
    private static boolean addItems(Element element, Policy policy, IPolicyItemParent parent, Map<String, Boolean> selections,
                                    Map<String, String> valueSelectors, SiloID siloID) {
        boolean selected = false;
        for (Element item : children(element, null)) {
            String name = item.getLocalName();
            String id = item.getAttribute("id");
            if ("Value".equals(name)) {
                add(parent, createValue(item, policy, parent, valueSelectors.get(id)));
            } else if ("Rule".equals(name) && isSelected(item, selections)) {
                add(parent, createRule(item, policy, parent, siloID));
                selected = true;
            } else if ("Group".equals(name) && isSelected(item, selections)) {
                PolicyGroup group = new PolicyGroup(policy, id, versionOf(item, policy), parent, weightOf(item));
                group.setTitle(text(child(item, "title")));
                group.setDescription(text(child(item, "description")));
                group.setHidden(Boolean.valueOf(item.getAttribute("hidden")));
                if (addItems(item, policy, group, selections, valueSelectors, siloID)) {
                    add(parent, group);
                    selected = true;
                }
            }
        }
        return selected;
    }

    private static void add(IPolicyItemParent parent, com.belbeno.assessment.policy.PolicyItem<?> item) {
        if (parent instanceof PolicyGroup) {
            ((PolicyGroup) parent).addPolicyItem(item);
        } else {
            ((Policy) parent).addPolicyItem(item);
        }
    }

    private static PolicyValue createValue(Element item, Policy policy, IPolicyItemParent parent, String selector) {
        PolicyValueType type = PolicyValueType.getType(item.getAttribute("type").isEmpty() ? "string" : item.getAttribute("type"));
        PolicyOperatorType operator = PolicyOperatorType.getOperator(item.getAttribute("operator").isEmpty() ? "equals" : item.getAttribute("operator"));
        Map<String, String> selectors = new HashMap<>();
        String value = null;
        for (Element element : children(item, "value")) {
            String elementSelector = element.getAttribute("selector");
            selectors.put(elementSelector, element.getTextContent());
            if (elementSelector.isEmpty() ? value == null : elementSelector.equals(selector)) {
                value = element.getTextContent();
            }
        }
        if (selector != null && selectors.containsKey(selector)) {
            value = selectors.get(selector);
        }
        PolicyValue policyValue = new PolicyValue(policy, item.getAttribute("id"), versionOf(item, policy), parent,
            type == null ? PolicyValueType.STRING : type, operator == null ? PolicyOperatorType.EQUALS : operator, value);
        policyValue.setTitle(text(child(item, "title")));
        policyValue.setDescription(text(child(item, "description")));
        policyValue.setSelectors(selectors);
        return policyValue;
    }

    private static PolicyRule createRule(Element item, Policy policy, IPolicyItemParent parent, SiloID siloID) {
        PolicyRule rule = new PolicyRule(policy, item.getAttribute("id"), versionOf(item, policy), parent, weightOf(item));
        rule.setTitle(text(child(item, "title")));
        rule.setDescription(text(child(item, "description")));
        rule.setHidden(Boolean.valueOf(item.getAttribute("hidden")));
        PolicyRuleSeverity severity = PolicyRuleSeverity.getPolicyRuleSeverity(item.getAttribute("severity"));
        rule.setSeverity(severity == null ? PolicyRuleSeverity.UNKNOWN : severity);
        PolicyRuleRole role = PolicyRuleRole.getPolicyRuleRole(item.getAttribute("role"));
        if (role != null) {
            rule.setRole(role);
        }
        List<String> rationales = new ArrayList<>();
        for (Element rationale : children(item, "rationale")) {
            rationales.add(rationale.getTextContent().trim());
        }
        rule.setRationales(rationales);
        for (Element ident : children(item, "ident")) {
            if (ident.getAttribute("system").toLowerCase().contains("cce")) {
                rule.addCCEItemName(ident.getTextContent().trim());
            }
        }

        Set<PolicyCheck> checks = new LinkedHashSet<>();
        for (Element check : children(item, "check")) {
            String system = check.getAttribute("system");
            List<PolicyValueID> exports = new ArrayList<>();
            for (Element export : children(check, "check-export")) {
                exports.add(new PolicyValueID(policy.getTypedID(), export.getAttribute("value-id")));
            }
            for (Element reference : children(check, "check-content-ref")) {
                if (!SUPPORTED_CHECK_SYSTEMS.contains(system) || reference.getAttribute("href").isEmpty()) {
                    continue;
                }
                PolicySource source = PolicySource.resolve(policy.getPolicyBenchmark().getPolicySource(), reference.getAttribute("href"));
                String name = reference.getAttribute("name");
                PolicyCheckID checkID = name.isEmpty()
                    ? new PolicyCheckID(policy.getScope(), source, siloID)
                    : new PolicyCheckID(source, source.resolve(name), siloID);
                PolicyCheck policyCheck = new PolicyCheck(checkID);
                policyCheck.addValueIDs(exports);
                checks.add(policyCheck);
            }
        }
        rule.setPolicyChecks(checks);
        return rule;
    }

    /**
     * @return the benchmark's platform specification (CPE applicability language), or null
     */
    private static PlatformSpecification readPlatformSpecification(Element root) {
        Element specification = child(root, "platform-specification");
        if (specification == null) {
            return null;
        }
        PlatformSpecification platformSpecification = new PlatformSpecification();
        for (Element platform : children(specification, "platform")) {
            org.w3c.dom.NodeList references = platform.getElementsByTagNameNS(specification.getNamespaceURI(), "check-fact-ref");
            for (int i = 0; i < references.getLength(); i++) {
                Element reference = (Element) references.item(i);
                platformSpecification.addPlatformCheckReference(platform.getAttribute("id"),
                    new PlatformCheckReference(reference.getAttribute("system"), reference.getAttribute("href"), reference.getAttribute("id-ref")));
            }
        }
        return platformSpecification;
    }

    private static boolean isSelected(Element item, Map<String, Boolean> selections) {
        Boolean selected = selections.get(item.getAttribute("id"));
        if (selected != null) {
            return selected;
        }
        return !"false".equals(item.getAttribute("selected")) && !"0".equals(item.getAttribute("selected"));
    }

    private static String versionOf(Element item, Policy policy) {
        String version = text(child(item, "version"));
        return version == null ? policy.getVersion() : version;
    }

    private static BigDecimal weightOf(Element item) {
        String weight = item.getAttribute("weight");
        return weight.isEmpty() ? BigDecimal.ONE : new BigDecimal(weight);
    }

    private static SupportedSchema toSchema(String namespace) {
        if (XCCDF114_NAMESPACE.equals(namespace)) {
            return SupportedSchema.XCCDF114;
        }
        if (XCCDF120_NAMESPACE.equals(namespace)) {
            return SupportedSchema.XCCDF120;
        }
        return null;
    }

    private static Document parse(Path file, byte[] content) throws IOException, XCCDFParsingException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(content), file.toUri().toString());
        } catch (ParserConfigurationException | SAXException e) {
            throw new XCCDFParsingException("Cannot parse " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static XMLInputFactory newInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    private static String hash(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the child elements of the element, all or those of the local name
     */
    private static List<Element> children(Element element, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element element, String localName) {
        List<Element> children = children(element, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
