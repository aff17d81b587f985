/*
 * Builds the text reply to a console "version" command for the Security Console. The regex passed
 * to the parent has named groups console and engines, which are the keys execute looks up in
 * params. With neither keyword, execute prints the console block followed by one block per engine
 * from getAttachedProductInfo(true). With keywords, it prints only the requested sections, and the
 * engines come from getAttachedProductInfo(false). Console lines come from the inherited
 * addProductData, and engine lines from addEngineData here.
 */
package com.belbeno.nexpose.util;

import com.belbeno.contracts.Contracts;

import java.util.List;
import java.util.Map;

public class ConsoleVersionCommand extends VersionCommand
{
    /**
     * Supplies both the console's own data and the engine list, so one object drives the whole
     * reply.
     */
    final IConsoleProductInfo m_productInfo;

    public ConsoleVersionCommand(IConsoleProductInfo productInfo)
    {
        // The words must come in the order ver or version, then console, then engines. For
        // example, "version engines" matches with only the engines group set, while "engines
        // version" does not match at all.
        super(
                "^\\s*ver(?:sion)?\\s*(?<console>console)?\\s*(?<engines>engines)?\\s*$", "ver[sion] [console] [engines]",
                "Display the current software version, serial number, and most recent updates. Add \"console\" to the command to display information about the Security Console only. Add \"engines\" to the command to display information about the local Scan Engine and all remote Scan Engines paired with the Security Console.");
        m_productInfo = (IConsoleProductInfo) Contracts.nonNullValue(productInfo, "product information");
    }

    @Override
    public String execute(Map<String, String> params)
    {
        StringBuilder results = new StringBuilder("VERSION INFORMATION");
        // A null params map counts as no keywords, so execution falls into the default branch that
        // prints everything.
        boolean printConsole = (params != null) && (params.get("console") != null);
        boolean printEngines = (params != null) && (params.get("engines") != null);
        final String consoleTitle = "Console";
        final String engineTitle  = "Local Engine";
    
        if (printEngines  || printConsole)
        {
            if (printConsole)
                addProductData(m_productInfo, results, consoleTitle);
    
            if (printEngines)
            {
                // remove(0) needs a non-empty, modifiable list. Taking the local engine out also
                // leaves only remote engines for the loop below. The trailing space makes "Local
                // Engine " 13 characters, the same as "Remote Engine", so label columns line up.
                List<IEngineProductInfo> productInfos = m_productInfo.getAttachedProductInfo(false);
                
                // The first entry is the local engine; the rest are remote engines.
                addEngineData(productInfos.remove(0), results, engineTitle + " ");
    
                for (IEngineProductInfo productInfo : productInfos)
                    addEngineData(productInfo, results, "Remote Engine");
            }
        }
        else
        {
            // Without keywords, every engine is labelled "Local Engine" with no padding space,
            // whatever its kind.
            addProductData(m_productInfo, results, consoleTitle);

            for (IEngineProductInfo pi : m_productInfo.getAttachedProductInfo(true))
                addEngineData(pi, results, engineTitle);
        }
        return results.toString();
    }

    /**
     * Does nothing for a null engine. Otherwise each line is the engine label padded to its own
     * length, the field label padded to the longest label, then the value. For example, "Last Auto
     * Content Update ID:" is 28 characters, so "Remote Engine" yields the format "%-13s %-28s
     * %s\n".
     */
    private static void addEngineData(IEngineProductInfo productInfo, StringBuilder results, String engineType)
    {
        if (productInfo == null)
            return;

        final int labelLength = "Last Auto Content Update ID:".length();
        final String dataFormat = "%-" + engineType.length() + "s %-" + labelLength + "s %s\n";

        String lastAutoContentUpdateID = valueOrUnknown(productInfo.getDynamicContentUpdateID(null));

        // When the partial update lookup yields "Unknown", a readable explanation is shown
        // instead.
        if (lastAutoContentUpdateID.equals("Unknown"))
            lastAutoContentUpdateID = "No partial content update in use";

        // The leading newline separates this engine's block from whatever was appended before it.
        results.append('\n').append(String.format(dataFormat, engineType, "Name:", valueOrUnknown(productInfo.getDefinedName())));
        results.append(String.format(dataFormat, engineType, "Status:", valueOrUnknown(productInfo.getStatus())));
        results.append(String.format(dataFormat, engineType, "Version:", valueOrUnknown(productInfo.getProductVersion())));
        results.append(String.format(dataFormat, engineType, "DN:", valueOrUnknown(productInfo.getDistinguishedName())));
        results.append(String.format(dataFormat, engineType, "Address (FQDN):", valueOrUnknown(productInfo.getNetInfo())));
        results.append(String.format(dataFormat, engineType, "Platform:", valueOrUnknown(productInfo.getPlatformID())));
        results.append(String.format(dataFormat, engineType, "Serial No:", valueOrUnknown(productInfo.getProductSerialNumber())));
        results.append(String.format(dataFormat, engineType, "Product Name:", valueOrUnknown(productInfo.getProductName())));
        results.append(String.format(dataFormat, engineType, "Last Content Update ID:", valueOrUnknown(productInfo.getFullContentUpdateID(null))));
        results.append(String.format(dataFormat, engineType, "Last Auto Content Update ID:", lastAutoContentUpdateID));
        results.append(String.format(dataFormat, engineType, "Last Product Update ID:", valueOrUnknown(productInfo.getProductUpdateID(null))));
        results.append(String.format(dataFormat, engineType, "Software Revision:", valueOrUnknown(productInfo.getSoftwareRevision())));
        results.append(String.format(dataFormat, engineType, "Product ID:", valueOrUnknown(productInfo.getProductID())));
        results.append(String.format(dataFormat, engineType, "Version ID:", valueOrUnknown(productInfo.getProductVersionID())));
        results.append(String.format(dataFormat, engineType, "VM Version:", valueOrUnknown(productInfo.getVMVersion())));
    }
}
