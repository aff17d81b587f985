/*
 * Builds a fixed explanatory section on how PCI scan results are scored. initialize reads every
 * text from a resource bundle and appends it as paragraphs in a set order, so the section has no
 * content until initialize is called. The legacyPCI and nexpose texts get the product name from
 * the OEM configuration in their {0} placeholder. Those two formatted strings are also exposed
 * through getters for reuse elsewhere. The pass and fail texts sit in a bulleted list behind
 * styled PASSED and FAILED labels.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PCIScoringSystem extends Section 
{
	private static final String PCI_SCORING_SYSTEM = "PCI Scoring System";
	private String m_intro = null;
	private String m_pciNetwork = null;
	private String m_fail = null;
	private String m_pass = null;
	private String m_asv = null;
	private String m_cvss = null;
	private String m_legacyPCI = null;
	private String m_level5 = null;
	private String m_level4 = null;
	private String m_level3 = null;
	private String m_level2 = null;
	private String m_level1 = null;
	private String m_nexpose = null;
	private String m_quote = null;
	private String m_end = null;

	/**
	 * Constructor
	 * 
	 * @param name identifier of the section. 
	 */
	public PCIScoringSystem(String name) {
		// The display title is always the fixed constant; the argument only becomes the section's
		// identifier.
		super(PCI_SCORING_SYSTEM, name);
	}

	public void initialize(ILegacyReportCreationContext reportCreationContext) 
	{
		ResourceBundle resourceBundle = reportCreationContext.loadResources("com.belbeno.nexpose.report.PCIScoringSystem");
        String appName = reportCreationContext.getOEMConfig().getProductName();

        m_intro = resourceBundle.getString("intro");
        m_pciNetwork = resourceBundle.getString("pciNetwork");
        m_pass = resourceBundle.getString("pass");
        m_fail = resourceBundle.getString("fail");

        m_asv = resourceBundle.getString("asv");
        m_cvss = resourceBundle.getString("cvss");

        // A pattern with {0} gets the product name inserted there; a pattern without a placeholder
        // is returned unchanged.
        m_legacyPCI = MessageFormat.format(resourceBundle.getString("legacyPCI"), appName);

        m_level5 = resourceBundle.getString("level5");
        m_level4 = resourceBundle.getString("level4");
        m_level3 = resourceBundle.getString("level3");
        m_level2 = resourceBundle.getString("level2");
        m_level1 = resourceBundle.getString("level1");

        m_nexpose = MessageFormat.format(resourceBundle.getString("nexpose"), appName);

        m_quote = resourceBundle.getString("quote");
        m_end = resourceBundle.getString("end");

        // Children appear in the order added: intro, pciNetwork, the pass/fail list, asv, cvss,
        // legacyPCI, levels five down to one, nexpose, quote and end, with single-space paragraphs
        // as spacers between groups.
        addChild(new Paragraph (new Text(m_intro)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_pciNetwork)));
        // The passedPCI and failedPCI class attributes let the renderer style these labels; each
        // label node is added to exactly one paragraph.
        Text p = new Text("    PASSED ");
        p.setAttribute("class", "passedPCI");
        Text f = new Text("    FAILED ");
        f.setAttribute("class", "failedPCI");
        UnorderedList ul = new UnorderedList();
        addChild(ul);
        Paragraph pp;
        ListItem li;
        
        pp = new Paragraph();
        pp.addChild(p);
        pp.addChild(new Text(m_pass));
        li = new ListItem();
        li.addChild(pp);
        ul.addChild(li);
        pp = new Paragraph();
        pp.addChild(f);
        pp.addChild(new Text(m_fail));
        li = new ListItem();
        li.addChild(pp);
        ul.addChild(li);
        
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_asv)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_cvss)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_legacyPCI)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_level5)));
        addChild(new Paragraph (new Text(m_level4)));
        addChild(new Paragraph (new Text(m_level3)));
        addChild(new Paragraph (new Text(m_level2)));
        addChild(new Paragraph (new Text(m_level1)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_nexpose)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_quote)));
        addChild(new Paragraph(new Text(" ")));
        addChild(new Paragraph (new Text(m_end)));
	}
	
	/**
	 * @return the value of the resource
	 */
	public String getLegacyPCIResourceValue() {
		// Null until initialize has run, since the field starts as null.
		return m_legacyPCI;
	}

	/**
	 * @return the value of the resource
	 */
	public String getNexposeResourceValue() {
		// Same as above: null before initialize, otherwise the nexpose text with the product name
		// filled in.
		return m_nexpose;
	}

}
