package com.belbeno.model.asset.types;

public class HostName {
}
