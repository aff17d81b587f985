package com.belbeno.model.asset.types;

public enum ProtocolType {
}
