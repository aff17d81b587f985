/*
 * Extends the shared product info with console-only data, including the engine list that
 * ConsoleVersionCommand prints.
 */
package com.belbeno.nexpose.util;

import java.text.DateFormat;
import java.util.List;

public interface IConsoleProductInfo extends IProductInfo
{
    String getOEMProductName();
    String getUnappliedProductUpdateID(DateFormat dateFormat);
    String getUnappliedProductUpdateID();
    String getLastProductUpdateDate(DateFormat dateFormat);
    List<IEngineProductInfo> getAttachedProductInfo(boolean onlyConnectedEngines);
}
