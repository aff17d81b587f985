/*
 * Builds one shared Gson instance, once, when the class is initialized, for the scan pool's JSON.
 * The static block first excludes static fields. It then registers adapters so that interface
 * fields and address fields are written, and where supported read, in fixed forms. Last, it
 * enables complex map key serialization, so maps keyed by objects are written as key/value arrays
 * instead of using the key's toString. Callers use GSON directly.
 */
package com.belbeno.nexpose.scan.pool.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.net.IAddress;
import com.belbeno.net.INetworkNode;
import com.belbeno.nexpose.scan.pool.gson.adapters.IAddressTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.INetworkNodeTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.ISystemFingerprintTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.IVersionTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.Inet4AddressTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.Inet6AddressTypeAdapter;
import com.belbeno.nexpose.scan.pool.gson.adapters.InetAddressTypeAdapter;

import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Contains a helper class which builds standard GSON.
 *
 */
public class GsonBuilderHelper {

    //
    //
    // Static Constructor

    public static final Gson GSON;

    static {
        // Create the GSON builder
        GsonBuilder builder = new GsonBuilder();

        // Setup to ignore static fields
        builder.excludeFieldsWithModifiers(
            Modifier.STATIC
        );

        // Setup the type adapters for the interface and address types that we use.
        builder.registerTypeAdapter(
            IAddress.class,
            new IAddressTypeAdapter()
        );
        // registerTypeAdapter matches the declared type exactly, so this adapter applies only to
        // fields typed as InetAddress; fields typed as Inet4Address or Inet6Address use the two
        // adapters below.
        builder.registerTypeAdapter(
            InetAddress.class,
            new InetAddressTypeAdapter()
        );
        // Writes the address's toString form, a "hostname/literal" string; this adapter implements
        // serialization only.
        builder.registerTypeAdapter(
            Inet4Address.class,
            new Inet4AddressTypeAdapter()
        );
        builder.registerTypeAdapter(
            Inet6Address.class,
            new Inet6AddressTypeAdapter()
        );
        // A node is written as just its address, passed through the IAddress adapter above.
        builder.registerTypeAdapter(
            INetworkNode.class,
            new INetworkNodeTypeAdapter()
        );
        // Maps the interface onto the concrete SystemFingerprint class.
        builder.registerTypeAdapter(
            ISystemFingerprint.class,
            new ISystemFingerprintTypeAdapter()
        );
        // A version is written as a bare JSON string.
        builder.registerTypeAdapter(
            IVersion.class,
            new IVersionTypeAdapter()
        );

        // Enable the complex map key serialization feature
        builder.enableComplexMapKeySerialization();

        // Create the GSON object
        GSON = builder.create();
    }
}
