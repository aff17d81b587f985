/*
 * Turns an external-asset import result into its API resource: the name and error message are
 * always copied, and an asset link is added only when the import produced an asset.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.collect.ImmutableMap;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.AssetResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ImportExternalAssetResultResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ImportResult;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides a resource representation of a {@link ImportResult} instance.
 */
public class ImportExternalAssetResultResourceAssembler {

    public ImportExternalAssetResultResourceAssembler() {
        // No need for constructor args
    }

    public ImportExternalAssetResultResource toResource(ImportResult result, HttpServletRequest request) {
        Objects.requireNonNull(result, "The import result cannot be null.");

        final ImportExternalAssetResultResource importResultResource = new ImportExternalAssetResultResource();
        
        importResultResource.setName(result.getName());
        importResultResource.setErrorMessage(result.getErrorMessage());
        final AssetID assetID = result.getAssetID();
        // Without an asset ID, both the ID and the asset link are left unset on the resource.
        if (assetID != null) {
            importResultResource.setAssetID(assetID);
            // The asset_id placeholder is filled from assetID.toString() to build the getAsset URL
            // from the current request.
            final Map<String, String> placeholders = ImmutableMap.of("asset_id", assetID.toString());
            importResultResource.setAsset(new Resource(
                LinkBuilder.buildURL(AssetResourceController.class, "getAsset", placeholders, request)));
        }

        return importResultResource;
    }
}
