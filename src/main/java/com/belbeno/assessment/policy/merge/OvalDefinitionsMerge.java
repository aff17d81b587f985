package com.belbeno.assessment.policy.merge;

import com.belbeno.model.scap.ValidatorException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Merges OVAL 5 definitions documents into one: the generator of the first, then the
 * definitions, tests, objects, states and variables of all of them, each ID once (the first
 * document that has it wins).
 */
public class OvalDefinitionsMerge {

    /** The namespace of OVAL 5 definitions documents. */
    public static final String OVAL_DEFINITIONS_NAMESPACE = "http://oval.mitre.org/XMLSchema/oval-definitions-5";

    /** The sections of a definitions document, in the order that the schema gives them. */
    private static final String[] SECTIONS = { "definitions", "tests", "objects", "states", "variables" };

    private final List<File> m_files;
    private final File m_directory;
    private final String m_fileName;

    /**
     * @param files the definitions documents to merge
     * @param directory the directory of the merged document
     * @param fileName the name of the merged document
     */
    public OvalDefinitionsMerge(List<File> files, File directory, String fileName) {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("There are no OVAL definitions files to merge.");
        }
        m_files = files;
        m_directory = directory;
        m_fileName = fileName;
    }

    /**
     * @return the merged document
     * @throws ValidatorException if a file is not an OVAL definitions document
     */
    public File doMerge() throws IOException, JAXBException, ValidatorException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            Document merged = null;
            Set<String> ids = new HashSet<>();
            for (File file : m_files) {
                Document document = factory.newDocumentBuilder().parse(file);
                Element root = document.getDocumentElement();
                if (!"oval_definitions".equals(root.getLocalName()) || !OVAL_DEFINITIONS_NAMESPACE.equals(root.getNamespaceURI())) {
                    throw new ValidatorException("The file " + file.getName() + " is not an OVAL definitions document.");
                }
                if (merged == null) {
                    merged = document;
                    for (String section : SECTIONS) {
                        Element element = section(root, section);
                        if (element != null) {
                            for (Element item : children(element)) {
                                ids.add(item.getAttribute("id"));
                            }
                        }
                    }
                    continue;
                }
                for (String section : SECTIONS) {
                    Element from = section(root, section);
                    if (from == null) {
                        continue;
                    }
                    Element to = sectionOrNew(merged.getDocumentElement(), section);
                    for (Element item : children(from)) {
                        if (ids.add(item.getAttribute("id"))) {
                            to.appendChild(merged.importNode(item, true));
                        }
                    }
                }
            }

            File result = new File(m_directory, m_fileName);
            TransformerFactory transformers = TransformerFactory.newInstance();
            transformers.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformers.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            transformers.newTransformer().transform(new DOMSource(merged), new StreamResult(result));
            return result;
        } catch (ParserConfigurationException | SAXException | TransformerException e) {
            throw new IOException("Cannot merge the OVAL definitions files: " + e.getMessage(), e);
        }
    }

    private static Element section(Element root, String name) {
        for (Element child : children(root)) {
            if (name.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the section of the root, added where the schema's order puts it if the root has none
     */
    private static Element sectionOrNew(Element root, String name) {
        Element section = section(root, name);
        if (section != null) {
            return section;
        }
        section = root.getOwnerDocument().createElementNS(OVAL_DEFINITIONS_NAMESPACE, name);
        section.setPrefix(root.getPrefix());
        Node before = null;
        boolean after = false;
        for (String other : SECTIONS) {
            if (after && before == null) {
                before = section(root, other);
            }
            after |= other.equals(name);
        }
        if (before == null) {
            for (Element child : children(root)) {
                if ("Signature".equals(child.getLocalName())) {
                    before = child;
                }
            }
        }
        root.insertBefore(section, before);
        return section;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new java.util.ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
