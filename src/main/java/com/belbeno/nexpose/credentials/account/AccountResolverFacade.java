package com.belbeno.nexpose.credentials.account;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.CredentialValue;
import com.belbeno.jess.credentials.ServiceCategory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This library can be utilized to solve accounts. This is a facade type. This
 * allows the outside world to be able to raw fields and close the gap between
 * the inside world and the outside world.
 */
public class AccountResolverFacade {
    /**
     * The list of resolvers are stored in this map.
     */
    private Map<String, IAccountResolver> m_accountResolvers;

    /**
     * Creates an account manager object facade to be able to interface with the
     * outside world and internal world.
     * @param resolvers a list of all available resolvers to consider for resolving accounts
     */
    public AccountResolverFacade(List<? extends IAccountResolver> resolvers) {
        if(resolvers == null)
            throw new IllegalArgumentException("The account resolvers list must not be null");

        // default our size based on resolver size
        m_accountResolvers = new HashMap<String, IAccountResolver>(resolvers.size());

        // One duplicate type name aborts construction with nothing registered. A null list element
        // fails with `NullPointerException`.
        for (IAccountResolver r : resolvers) {
            // Type names are matched exactly, case included, unlike field names.
            String k = r.getAccountType();

            // ensure no duplicates
            if (m_accountResolvers.containsKey(k))
                throw new IllegalArgumentException("Duplicate resolver with type name: " + k);

            m_accountResolvers.put(k, r);
        }

    }

    /**
     * Resolves an account to its internal rapid7 object for data
     * representation.
     * @param account The account to resolve
     * @return Returns data for the account
     * @throws ConversionException
     * @throws NoSuchResolverException
     */
    public Collection<CredentialValue> convertAccount(IAccount account)
            throws ConversionException, NoSuchResolverException {
        // A null account fails with `NullPointerException`; an unregistered type raises
        // `NoSuchResolverException`.
        return getResolver(account.getType()).convertAccount(account);
    }

    /**
     * Collects the union of fields over every service category for one resolver. Categories whose
     * conversion fails are skipped silently, and a null result adds nothing. Duplicates are
     * removed by `AccountField` equality, so one name with two property sets appears twice. The
     * returned set is a new, modifiable `HashSet`.
     */
    public Collection<AccountField> getAllServiceCategoryFields(String type) throws NoSuchResolverException {
        Set<AccountField> fields = new HashSet<AccountField>();
        IAccountResolver resolver = getResolver(type);
        for (ServiceCategory category: ServiceCategory.values()) {
            try {
                Collection<AccountField> serviceCatFields = resolver.getAccountFields(category.getCredentialSet());
                if (serviceCatFields != null) fields.addAll(serviceCatFields);
            } catch(ConversionException ignored) {
                continue;
            }
        }
        return fields;
    }

    /**
     * Obtains the account resolver that will resolve this type of account.
     * 
     * @param typeName
     *            The name of the type.
     * @return Returns the resolver.
     * @throws NoSuchResolverException
     *             Thrown when no such account resolver exists.
     */
    public IAccountResolver getResolver(String typeName) throws NoSuchResolverException {
        IAccountResolver r;

        // A null type name yields `NoSuchResolverException` unless some resolver reported a null
        // type, which `HashMap` accepts as a key.
        if ((r = m_accountResolvers.get(typeName)) == null)
            throw new NoSuchResolverException(
                    "Could not locate suitable resolver name: " + typeName);

        return r;
    }

    /**
     * Obtains all account resolvers.
     * @return All registered resolvers.
     */
    public Collection<IAccountResolver> getResolvers() {
        // Read-only view with no defined order.
        return Collections.unmodifiableCollection(m_accountResolvers.values());
    }
}
