package com.belbeno.model.asset;

public class Fingerprint<T> {
}
