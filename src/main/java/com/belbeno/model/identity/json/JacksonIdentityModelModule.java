package com.belbeno.model.identity.json;

public class JacksonIdentityModelModule {
}
