package com.belbeno.model.asset;

public class OperatingSystem {
}
