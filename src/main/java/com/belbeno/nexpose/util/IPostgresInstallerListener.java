/*
 * Callback that receives installer progress as a percentage with status text.
 */
package com.belbeno.nexpose.util;

public interface IPostgresInstallerListener
{
    public void pgInstallStatus(int percentDone, String text);
}
