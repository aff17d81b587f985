package com.belbeno.nex.nsc.warehouse;

/**
 * The service that exports the console's data to the data warehouse. The console hands it on through its
 * bean provider.
 */
public class WarehouseExportService
{
}
