/*
 * Turns every account resolver known to the facade into one JSON string describing its credential
 * fields. For each resolver it stores the facade's field descriptor, then walks each
 * ServiceCategory, collecting service properties, localized privilege elevation labels and
 * localized field names and tooltips under that category's type name. The outer object is keyed by
 * account type. setMessageSource has to be called before computeJSONFieldString, since every label
 * lookup goes through the message source it assigns.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.PrivilegeElevationTypes;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nexpose.credentials.account.AccountField;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.FieldProperty;
import com.belbeno.nexpose.credentials.account.IAccountResolver;
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;

public class CredentialJSONBuilder implements MessageSourceAware
{
    /**
     * The facade supplies both the list of resolvers and their per-category field descriptors; a
     * null facade is rejected here rather than on first use.
     */
    public CredentialJSONBuilder(AccountResolverFacade facade)
    {
        m_resolverFacade = Objects.requireNonNull(facade, "The account resolver facade");
    }

    public void setMessageSource(MessageSource source)
    {
        m_messageSource = Objects.requireNonNull(source, "The message source must not be null");
    }

    /**
     * Returns a string corresponding to a JSON representation of credential field data
     * @param locale the locale used for the labels.
     * @return the JSON string.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    String computeJSONFieldString(Locale locale) throws ConversionException
    {
        JSONObject resolvers = new JSONObject();
        for (IAccountResolver rslv : (Collection<IAccountResolver>) (Collection) m_resolverFacade.getResolvers())
        {
            JSONObject type = new JSONObject();
            try
            {
                // If the facade has no resolver for this account type, the whole build ends with
                // IllegalArgumentException, so no partial JSON is returned.
                type.put("descriptor", m_resolverFacade.getAllServiceCategoryFields(rslv.getAccountType()));
            }
            catch (NoSuchResolverException e)
            {
                throw new IllegalArgumentException(e);  // Input type doesn't match any known resolver.
            }

            JSONObject servicesJSON = new JSONObject();
            // One set per resolver, so a property shared by several categories appears only once
            // in "propertydescriptor".
            Set<Object> propertyDescriptor = new HashSet<Object>();
            for (ServiceCategory sc : ServiceCategory.values())
            {
                Collection<?> scPropertyDescriptor = sc.getServiceProperties();
                Collection<PrivilegeElevationTypes> scPETypes = (Collection<PrivilegeElevationTypes>) (Collection) sc.getPrivilegeElevationTypes();
                JSONObject scInfo = new JSONObject();
                if (scPropertyDescriptor != null)
                {
                    propertyDescriptor.addAll(scPropertyDescriptor);
                    scInfo.put("properties", sc.getServiceProperties());
                }
                if (scPETypes != null)
                {
                    JSONArray peTypes = new JSONArray();
                    for (PrivilegeElevationTypes elevType : scPETypes)
                    { 
                        // The lowercased name serves as both the message key part and the fallback
                        // label; the "sesu" type is left out of the list.
                        String elevTypeStr = elevType.toString().toLowerCase();
                        if (elevTypeStr.equals("sesu"))
                            continue;
                        JSONObject privElevType = new JSONObject();

                        StringBuilder keyBuilder = new StringBuilder();
                        keyBuilder.setLength(0);
                        keyBuilder.append("credentials.privilegeelevation.type.");
                        keyBuilder.append(elevTypeStr);
                        keyBuilder.append(".label");
                        // For a type whose lowercased name is t, the key is
                        // credentials.privilegeelevation.type.t.label; if that key is missing, t
                        // itself becomes the label.
                        privElevType.put(elevType, m_messageSource.getMessage(keyBuilder.toString(), null, elevTypeStr, locale));
                        peTypes.add(privElevType);

                    }
                    scInfo.put("privilegeelevationtypes", peTypes);
                }
                JSONArray fields = new JSONArray();
                StringBuilder builder = new StringBuilder();
                builder.append("credentials.account.field.");
                builder.append(rslv.getAccountType());
                builder.append('.');
                builder.append(sc.getTypeName());
                builder.append('.');
                // The prefix ends in a dot so each field name can be appended: with account type
                // a, category type name c and field f the keys are
                // credentials.account.field.a.c.f, plus .tooltip and, for secret fields, .confirm
                // and .confirmTooltip.
                String fieldKey = builder.toString();
                for (AccountField fieldType : (Collection<AccountField>) (Collection) rslv.getAccountFields(sc.getCredentialSet()))
                {
                    JSONObject field = new JSONObject();
                    String fieldName = fieldType.getName();
                    field.put("key", fieldName);
                    // The builder is shared across the loop, so it is cut back to the prefix
                    // before each field name is added.
                    builder.setLength(0);
                    builder.append(fieldKey);
                    builder.append(fieldName);
                    // These lookups pass no default message, so with Spring's MessageSource a
                    // missing key throws NoSuchMessageException instead of giving an empty label.
                    field.put("name", m_messageSource.getMessage(builder.toString(), null, locale));
                    field.put("tooltip", m_messageSource.getMessage(builder.toString() + ".tooltip", null, locale));
                    // Only fields marked SECRET get the extra confirm entries.
                    if(fieldType.getProperties().contains(FieldProperty.SECRET)) {
                        field.put("confirm", m_messageSource.getMessage(builder.toString() + ".confirm", null, locale));
                        field.put("confirmTooltip", m_messageSource.getMessage(builder.toString() + ".confirmTooltip", null, locale));
                    }
                    fields.add(field);
                }
                scInfo.put("fields", fields);
                // Every category gets an entry, even one without properties or elevation types,
                // holding at least its fields array.
                servicesJSON.put(sc.getTypeName(), scInfo);
            }
            type.put("propertydescriptor", propertyDescriptor);
            type.put("services", servicesJSON);
            // A later resolver with the same account type would replace the earlier entry.
            resolvers.put(rslv.getAccountType(), type);
        }
        return resolvers.toString();
    }

    private AccountResolverFacade m_resolverFacade;
    private MessageSource m_messageSource;
}
