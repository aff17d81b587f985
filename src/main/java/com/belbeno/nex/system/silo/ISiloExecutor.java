package com.belbeno.nex.system.silo;

/**
 * Work that runs in each silo, in the silo's context.
 */
@FunctionalInterface
public interface ISiloExecutor
{
	void execute() throws Exception;
}
