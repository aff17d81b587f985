/*
 * Parses a JSON string into an AssetGroupForm using Jackson's tree model. The document is read
 * once, then each known top-level key is copied onto a new form only when it is present. Absent
 * keys leave the form's defaults untouched.
 */
package com.belbeno.nexpose.nsc.controller.assembler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.belbeno.nexpose.nsc.controller.assembler.forms.AssetGroupForm;

import java.io.IOException;
import java.util.Locale;

import net.sf.json.JSONException;

public class AssetGroupAssembler extends ObjectAssembler<AssetGroupForm> {

    /**
     * Null or empty input throws IllegalArgumentException instead of returning an empty form.
     */
    public AssetGroupForm unmarshalAssetGroupJSON(String json, Locale locale) {
        if (null != json && !json.isEmpty()) {
            ObjectNode objectNode;
            try {
                ObjectMapper mapper = new ObjectMapper();
                // The cast assumes the root is a JSON object, so an array or scalar root throws
                // ClassCastException. Parse errors are rethrown as JSONException carrying only the
                // message.
                objectNode = (ObjectNode) mapper.readTree(json);
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }

            JsonNode nameNode = objectNode.get("name");
            JsonNode descriptionNode = objectNode.get("description");
            JsonNode dynamicNode = objectNode.get("dynamic");
            JsonNode searchCriteriaNode = objectNode.get("searchCriteria");
            // A "tags" or "users" value that is not an array fails the same way, with
            // ClassCastException.
            ArrayNode tagsNode = (ArrayNode) objectNode.get("tags");
            ArrayNode usersNode = (ArrayNode) objectNode.get("users");

            AssetGroupForm assetGroupForm = new AssetGroupForm();

            if (null != nameNode) {
                assetGroupForm.setName(nameNode.asText());
            }
            if (null != descriptionNode) {
                assetGroupForm.setDescription(descriptionNode.asText());
            }
            if (null != dynamicNode) {
                // asBoolean gives false for values that are not boolean-like; for example, the
                // text "yes" becomes false.
                assetGroupForm.setDynamic(dynamicNode.asBoolean());
            }
            if (null != searchCriteriaNode) {
                // The search criteria are stored as the raw JsonNode subtree, with no conversion.
                assetGroupForm.setSearchCriteria(objectNode.get("searchCriteria"));
            }
            if (null != tagsNode) {
                assetGroupForm.setTags(tagsNode);
            }
            if (null != usersNode) {
                assetGroupForm.setUsers(usersNode);
            }

            return assetGroupForm;

        } else {
            throw new IllegalArgumentException("asset group json must not be null or empty");
        }
    }
}
