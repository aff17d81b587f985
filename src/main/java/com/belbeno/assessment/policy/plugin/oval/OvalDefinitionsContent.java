package com.belbeno.assessment.policy.plugin.oval;

import com.belbeno.assessment.policy.merge.OvalDefinitionsMerge;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityBaseType;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityStateSimpleBaseType;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.scap.ITranslateableContent;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalObject;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.definitions.OvalCriteria;
import com.belbeno.handlers.plugin.oval.variables.OvalVariables;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An OVAL 5 definitions document of the policy content, read as policy checks: a check a
 * definition, whose tests are the definition's criteria (the OVAL tests, with their objects and
 * states) and the variables that they refer to.
 */
public class OvalDefinitionsContent implements ITranslateableContent {

    /** The children of an object that select no items. */
    private static final Set<String> OBJECT_NON_ENTITIES = new LinkedHashSet<>(Arrays.asList("notes", "behaviors", "filter", "set", "Signature"));

    private final Path m_file;

    /**
     * @param file the definitions document
     */
    public OvalDefinitionsContent(Path file) {
        m_file = file;
    }

    public Path getFile() {
        return m_file;
    }

    /**
     * Adds the document to the policy check jar as the content of the source, with its checks.
     */
    @Override
    public int translate(PCKFileRepository repository, PolicySource policySource, int frameworkVersion) throws TranslatorException, IOException {
        byte[] content = Files.readAllBytes(m_file);
        Set<PolicyCheck> checks = read(content, policySource, repository.getSiloID());
        repository.addPolicyChecks(policySource, content, checks, frameworkVersion);
        return checks.size();
    }

    /**
     * @return the policy checks of the document, as checks of the source, in document order
     * @throws TranslatorException if the file is no OVAL definitions document
     */
    public Set<PolicyCheck> getPolicyChecks(PolicySource policySource, SiloID siloID) throws TranslatorException, IOException {
        return read(Files.readAllBytes(m_file), policySource, siloID);
    }

    private Set<PolicyCheck> read(byte[] content, PolicySource policySource, SiloID siloID) throws TranslatorException, IOException {
        Element root = parse(content).getDocumentElement();
        if (!"oval_definitions".equals(root.getLocalName()) || !OvalDefinitionsMerge.OVAL_DEFINITIONS_NAMESPACE.equals(root.getNamespaceURI())) {
            throw new TranslatorException("The file " + m_file.getFileName() + " is not an OVAL definitions document.");
        }
        Map<String, Element> tests = items(root, "tests");
        Map<String, Element> objects = items(root, "objects");
        Map<String, Element> states = items(root, "states");
        Map<String, Element> variables = items(root, "variables");

        Set<PolicyCheck> checks = new LinkedHashSet<>();
        for (Element definition : items(root, "definitions").values()) {
            List<OvalTest> ovalTests = new ArrayList<>();
            List<String> extendedDefinitions = new ArrayList<>();
            Set<String> variableIDs = new LinkedHashSet<>();
            Element criteria = child(definition, "criteria");
            if (criteria != null) {
                addCriteria(criteria, tests, objects, states, ovalTests, extendedDefinitions, variableIDs);
            }
            List<ITest> checkTests = new ArrayList<>();
            checkTests.add(new OvalCriteria<>(ovalTests, extendedDefinitions));
            if (!variableIDs.isEmpty()) {
                Map<String, List<String>> values = new LinkedHashMap<>();
                for (String variableID : variableIDs) {
                    List<String> variableValues = new ArrayList<>();
                    Element variable = variables.get(variableID);
                    if (variable != null && "constant_variable".equals(variable.getLocalName())) {
                        for (Element value : children(variable, "value")) {
                            variableValues.add(value.getTextContent());
                        }
                    }
                    values.put(variableID, variableValues);
                }
                checkTests.add(new OvalVariables(values));
            }
            String definitionClass = definition.getAttribute("class").toUpperCase(Locale.ROOT);
            OvalClassEnumeration policyClass;
            try {
                policyClass = OvalClassEnumeration.valueOf(definitionClass);
            } catch (IllegalArgumentException e) {
                throw new TranslatorException("The definition " + definition.getAttribute("id") + " has no valid class.");
            }
            PolicyCheckID checkID = new PolicyCheckID(policySource, policySource.resolve(definition.getAttribute("id")), siloID);
            checks.add(new PolicyCheck(checkID, policyClass, checkTests));
        }
        return checks;
    }

    /**
     * Adds the OVAL tests and extended definitions of the criteria and their nested criteria.
     */
    private static void addCriteria(Element criteria, Map<String, Element> tests, Map<String, Element> objects, Map<String, Element> states,
                                    List<OvalTest> ovalTests, List<String> extendedDefinitions, Set<String> variableIDs) throws TranslatorException {
        for (Element element : children(criteria, null)) {
            if ("criteria".equals(element.getLocalName())) {
                addCriteria(element, tests, objects, states, ovalTests, extendedDefinitions, variableIDs);
            } else if ("extend_definition".equals(element.getLocalName())) {
                extendedDefinitions.add(element.getAttribute("definition_ref"));
            } else if ("criterion".equals(element.getLocalName())) {
                Element test = tests.get(element.getAttribute("test_ref"));
                if (test == null) {
                    throw new TranslatorException("The test " + element.getAttribute("test_ref") + " is not defined.");
                }
                ovalTests.add(createTest(test, objects, states, variableIDs));
            }
        }
    }

    private static OvalTest createTest(Element test, Map<String, Element> objects, Map<String, Element> states, Set<String> variableIDs)
        throws TranslatorException {
        List<IOvalObject> ovalObjects = new ArrayList<>();
        List<IOvalState> ovalStates = new ArrayList<>();
        for (Element reference : children(test, null)) {
            if ("object".equals(reference.getLocalName())) {
                Element object = referenced(objects, reference.getAttribute("object_ref"));
                ovalObjects.add(new OvalObject(object.getAttribute("id"), object.getAttribute("version"), entities(object, OBJECT_NON_ENTITIES, variableIDs)));
            } else if ("state".equals(reference.getLocalName())) {
                Element state = referenced(states, reference.getAttribute("state_ref"));
                ovalStates.add(new OvalState(state.getAttribute("id"), state.getAttribute("version"),
                    entities(state, Collections.singleton("notes"), variableIDs)));
            }
        }
        OvalCheckEnumeration check = OvalCheckEnumeration.getOvalCheck(test.getAttribute("check"));
        OvalExistenceEnumeration existence = OvalExistenceEnumeration.getOvalExistence(valueOr(test, "check_existence", "at_least_one_exists"));
        OvalOperatorEnumeration operator = OvalOperatorEnumeration.getOvalOperator(valueOr(test, "state_operator", "AND"));
        if (check == null || existence == null || operator == null) {
            throw new TranslatorException("The test " + test.getAttribute("id") + " has an invalid check, check_existence or state_operator.");
        }
        return new OvalTest(test.getAttribute("id"), test.getAttribute("version"), test.getAttribute("comment"), check, existence, operator,
            ovalObjects, ovalStates);
    }

    private static Element referenced(Map<String, Element> items, String id) throws TranslatorException {
        Element item = items.get(id);
        if (item == null) {
            throw new TranslatorException("The object or state " + id + " is not defined.");
        }
        return item;
    }

    /**
     * @return the entities of the object or state: each child but those named, with its value or
     *         the variable that it refers to
     */
    private static List<OvalEntityBaseType> entities(Element item, Set<String> skipped, Set<String> variableIDs) throws TranslatorException {
        List<OvalEntityBaseType> entities = new ArrayList<>();
        for (Element entity : children(item, null)) {
            if (skipped.contains(entity.getLocalName())) {
                continue;
            }
            OvalOperationEnumeration operation = OvalOperationEnumeration.getOvalOperation(valueOr(entity, "operation", "equals"));
            if (operation == null) {
                throw new TranslatorException("The entity " + entity.getLocalName() + " of " + item.getAttribute("id") + " has an invalid operation.");
            }
            String variableID = entity.hasAttribute("var_ref") ? entity.getAttribute("var_ref") : null;
            if (variableID != null) {
                variableIDs.add(variableID);
            }
            entities.add(new OvalEntityStateSimpleBaseType(entity.getLocalName(), operation, variableID == null ? entity.getTextContent() : null, variableID));
        }
        return entities;
    }

    private static String valueOr(Element element, String attribute, String defaultValue) {
        return element.hasAttribute(attribute) ? element.getAttribute(attribute) : defaultValue;
    }

    /**
     * @return the items of the section of the document, by their IDs, in document order
     */
    private static Map<String, Element> items(Element root, String section) {
        Map<String, Element> items = new LinkedHashMap<>();
        Element element = child(root, section);
        if (element != null) {
            for (Element item : children(element, null)) {
                items.put(item.getAttribute("id"), item);
            }
        }
        return items;
    }

    private static Document parse(byte[] content) throws TranslatorException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
        } catch (ParserConfigurationException | SAXException e) {
            throw new TranslatorException("Cannot parse the OVAL definitions: " + e.getMessage());
        }
    }

    private static Element child(Element element, String localName) {
        List<Element> children = children(element, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element element, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
