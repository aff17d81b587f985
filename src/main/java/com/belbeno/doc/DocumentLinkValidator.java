package com.belbeno.doc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the cross references of a document: an {@link XRef} whose reference ID names no section
 * or {@link Ref} of the document is replaced by its title as plain text.
 */
public class DocumentLinkValidator
{
    /**
     * An {@link XRef} with the element that holds it.
     */
    public static class ElementXRef
    {
        private final IDocElement m_parent;
        private final XRef m_xref;

        public ElementXRef(IDocElement parent, XRef xref)
        {
            m_parent = parent;
            m_xref = xref;
        }

        public IDocElement getParent()
        {
            return m_parent;
        }

        public XRef getXRef()
        {
            return m_xref;
        }
    }

    /**
     * Replaces the references of the document that lead nowhere.
     */
    public void processDoc(IDocElement document) throws Exception
    {
        Map<String, IDocElement> targets = new HashMap<>();
        java.util.List<ElementXRef> xrefs = new ArrayList<>();
        doRefHashCreate(document, targets, xrefs);

        for (ElementXRef xref : xrefs)
        {
            if (!targets.containsKey(xref.getXRef().getRefID()))
            {
                ElementList siblings = xref.getParent().getChildren();
                int index = siblings.indexOf(xref.getXRef());
                if (index >= 0)
                    siblings.set(index, new Text(xref.getXRef().getLinkTitle()));
            }
        }
    }

    /**
     * Gathers the reference targets (sections with an ID, and refs) under the element by their ID,
     * and its cross references with the elements that hold them.
     */
    protected void doRefHashCreate(IDocElement element, Map<String, IDocElement> sourceRefHash, java.util.List<ElementXRef> sourceXRefList) throws Exception
    {
        for (IDocElement child : element.getChildren())
        {
            if (child instanceof Section && ((Section)child).getID() != null)
                sourceRefHash.put(((Section)child).getID(), child);
            else if (child instanceof Ref)
                sourceRefHash.put(((Ref)child).getRefID(), child);
            else if (child instanceof XRef)
                sourceXRefList.add(new ElementXRef(element, (XRef)child));

            doRefHashCreate(child, sourceRefHash, sourceXRefList);
        }
    }
}
