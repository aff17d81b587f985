package com.belbeno.nexpose.nsc.scan;

public class ScanService
{
}
