/*
 * Replies to "ver" or "version" typed alone with a single block of the Scan Engine's product data
 * under the label "Engine", using the parent's addProductData. params is ignored.
 */
package com.belbeno.nexpose.util;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.CommandExecutionException;

import java.util.Map;

public class EngineVersionCommand extends VersionCommand
{
    private final IEngineProductInfo m_productInfo;

    public EngineVersionCommand(IEngineProductInfo productInfo)
    {
        // The pattern accepts only the bare command word, optionally surrounded by whitespace.
        super("^\\s*ver(?:sion)?\\s*$", "ver[sion]", "Display version information for the Scan Engine.");
        m_productInfo = (IEngineProductInfo) Contracts.nonNullValue(productInfo, "product info");
    }

    @Override
    public String execute(Map<String, String> params) throws CommandExecutionException
    {
        StringBuilder results = new StringBuilder("VERSION INFORMATION");
        addProductData(m_productInfo, results, "Engine");
        return results.toString();
    }
}
