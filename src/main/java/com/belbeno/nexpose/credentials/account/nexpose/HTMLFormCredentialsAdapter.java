package com.belbeno.nexpose.credentials.account.nexpose;

import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTMLField;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.nexpose.credentials.repo.MarshallingException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * This represents a facility to marshall and unmarshall HTML Form Credentials.
 */
public class HTMLFormCredentialsAdapter extends CredentialsMarshaller<HTMLFormCredentials> {

    /**
     * The designation for the web root that's being obtained from this collection.
     */
    public static final String WEB_ROOT = "webroot";
    /**
     * The designation for the login page.
     */
    public static final String LOGIN_PAGE = "loginPage";
    /**
     * The designation for the soft 403.
     */
    public static final String SOFT403 = "soft403";
    /**
     * The designation for the container for the HTML form.
     */
    public static final String HTML_FORM = "htmlform";
    /**
     * This denotes the name of the page that contains this form.
     */
    public static final String PARENT_PAGE = "parentPage";
    /**
     * The name of the form
     */
    public static final String FORM_NAME = "formName";
    /**
     * The form's action parameter.
     */
    public static final String FORM_ACTION = "formAction";
    /**
     * The type of form method
     */
    public static final String FORM_METHOD = "formMethod";
    /**
     * The form encryption type
     */
    public static final String FORM_ENCRYPTION_TYPE = "formEncryptionType";
    /**
     * The container for all of the form fields for the form.
     */
    public static final String FORM_FIELDS = "formFields";
    /**
     * The name of the form name.
     */
    public static final String FORM_FIELD_NAME = "formFieldName";
    /**
     * The name of a field value.
     */
    public static final String FORM_FIELD_VALUE = "formFieldValue";
    /**
     * This indicates whether or not the password is encrypted
     */
    public static final String FORM_FIELD_VALUE_ENCRYPTED = "formFieldValueEncrypted";
    /**
     * The type of the field.
     */
    public static final String FORM_FIELD_TYPE = "formFieldType";
    /**
     * This indicates whether or not the form field is checked.
     */
    public static final String FORM_FIELD_IS_CHECKED = "formFieldisChecked";
    /**
     * Fields can be dynamic or static. this indicates whether or not this field is dynamic.
     */
    public static final String FORM_FIELDS_IS_DYNAMIC = "formFieldisDynamic";

    @Override
    public String marshall(HTMLFormCredentials credential, SecretEncryptor encryptor)
            throws MarshallingException {
        // Every key written here is read back by `unmarshall`/`getHTMLForm`. Renaming a constant
        // makes previously stored JSON unreadable.
        final JSONObject credObj = new JSONObject();
        credObj.put(WEB_ROOT, credential.getWebAppRoot());
        credObj.put(LOGIN_PAGE, credential.getLoginPage());
        credObj.put(SOFT403, credential.getSoft403());

        final HTMLForm form = credential.getForm();
        JSONObject formObj = new JSONObject();
        formObj.put(PARENT_PAGE, form.getParentPage());
        formObj.put(FORM_NAME, form.getName());
        formObj.put(FORM_ACTION, form.getAction());
        formObj.put(FORM_METHOD, form.getMethod());
        formObj.put(FORM_ENCRYPTION_TYPE, form.getEncType());
        final JSONArray formFieldsArray = new JSONArray();
        // The raw double cast accepts any set. An element that is not an `HTMLField` fails here
        // with `ClassCastException`. The array order follows the set's iteration order.
        for (HTMLField field : (Set<HTMLField>) (Set) form.getFields()) {
            formFieldsArray.add(getAsJsonObject(field, encryptor));
        }
        formObj.put(FORM_FIELDS, formFieldsArray);
        credObj.put(HTML_FORM, formObj);

        return credObj.toString();
    }

    @Override
    public HTMLFormCredentials unmarshall(String jsonData, SecretDecryptor decryptor)
            throws MarshallingException {
        // Every key is required: json-lib getters throw a runtime `JSONException` when one is
        // missing, and that exception is not wrapped in `MarshallingException`.
        final JSONObject jsonObj = JSONObject.fromObject(jsonData);

        return new HTMLFormCredentials(jsonObj.getString(WEB_ROOT),
                                       jsonObj.getString(LOGIN_PAGE),
                                       jsonObj.getString(SOFT403),
                                       getHTMLForm(jsonObj.getJSONObject(HTML_FORM), decryptor));
    }

    private HTMLForm getHTMLForm(JSONObject formObj, SecretDecryptor decryptor)
            throws MarshallingException {
        final JSONArray formFields = formObj.getJSONArray(FORM_FIELDS);
        // A `HashSet` drops the stored field order, and fields equal by `HTMLField` equality
        // collapse into one.
        Set<HTMLField> fields = new HashSet<HTMLField>();
        for (int i = 0; i < formFields.size(); i++) {
            JSONObject fieldObj = formFields.getJSONObject(i);
            final String fieldValue;
            // The stored per-field flag, not the field type, decides decryption. Values written
            // with the flag false are returned as stored.
            if (fieldObj.getBoolean(FORM_FIELD_VALUE_ENCRYPTED)) {
                try {
                    // Bytes from `unprotect` are decoded as UTF-16LE, so values round-trip only if
                    // `protect` encoded them the same way.
                    fieldValue = new String(decryptor.unprotect(fieldObj.getString(FORM_FIELD_VALUE)), "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    throw new MarshallingException("Could not re-encode decrypted password", e);
                } catch (GeneralSecurityException e) {
                    throw new MarshallingException("Could not decode password", e);
                }
            } else {
                fieldValue = fieldObj.getString(FORM_FIELD_VALUE);
            }
            fields.add(new HTMLField(fieldObj.getString(FORM_FIELD_NAME),
                                     fieldValue,
                                     fieldObj.getString(FORM_FIELD_TYPE),
                                     fieldObj.getBoolean(FORM_FIELD_IS_CHECKED),
                                     fieldObj.getBoolean(FORM_FIELDS_IS_DYNAMIC)));

        }
        return new HTMLForm(formObj.getString(PARENT_PAGE),
                            formObj.getString(FORM_NAME),
                            formObj.getString(FORM_ACTION),
                            formObj.getString(FORM_METHOD),
                            formObj.getString(FORM_ENCRYPTION_TYPE),
                            fields);
    }

    private JSONObject getAsJsonObject(HTMLField field, SecretEncryptor encryptor) throws MarshallingException {
        JSONObject formFieldObj = new JSONObject();
        String fieldName = field.getName();
        String fieldType = field.getType();
        formFieldObj.put(FORM_FIELD_NAME, fieldName);
        formFieldObj.put(FORM_FIELD_TYPE, fieldType);

        // Only the field type decides encryption; the name plays no part.
        if (isSensitiveField(fieldName, fieldType)) {
            // encrypt the password
            try {
                formFieldObj.put(FORM_FIELD_VALUE, encryptor.protect(field.getValue()));
                // The flag is written next to the value so `getHTMLForm` knows whether to decrypt
                // it.
                formFieldObj.put(FORM_FIELD_VALUE_ENCRYPTED, Boolean.TRUE);
            } catch (UnsupportedEncodingException e) {
                throw new MarshallingException("Could not encode password for secure storage", e);
            } catch(GeneralSecurityException e) {
                throw new MarshallingException("Could not protect password", e);
            }
        } else {
            formFieldObj.put(FORM_FIELD_VALUE, field.getValue());
            formFieldObj.put(FORM_FIELD_VALUE_ENCRYPTED, Boolean.FALSE);
        }

        // Stored as JSON booleans, because `getHTMLForm` reads them back with `getBoolean`.
        formFieldObj.put(FORM_FIELD_IS_CHECKED, field.isChecked());
        formFieldObj.put(FORM_FIELDS_IS_DYNAMIC, field.isDynamic());

        return formFieldObj;
    }

    private boolean isSensitiveField(String fieldName, String fieldType) {
        // Note: fieldName can be null, however it's not utilized so passing null is fine.
        return "password".equals(fieldType.trim().toLowerCase());
    }
}
