/*
 * Packs the IPAddress serializer and deserializer into one named Jackson module, so a mapper picks
 * up both through a single registerModule call.
 */
package com.belbeno.nexpose.nsc.json.asset;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.belbeno.model.asset.types.IPAddress;

public class JacksonAssetModelModule extends SimpleModule
{
    public JacksonAssetModelModule()
    {
        super("r7-json-asset-model-module", new Version(1, 0, 0, null, "www.vendor.example", "asset-model"));

        addSerializer(new IPAddressSerializer());
        addDeserializer(IPAddress.class, new IPAddressDeserializer());
    }
}
