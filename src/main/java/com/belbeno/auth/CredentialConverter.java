package com.belbeno.auth;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Builds credentials of one kind from credential values.
 *
 * @param <T> the kind of credentials built.
 */
public interface CredentialConverter<T extends ICredentials>
{
   T convert(Collection<CredentialValue> values) throws CredentialValidationException;

   /**
    * @return the given values by the credential they are for; a null collection gives none.
    */
   static Map<Credential, String> toMap(Collection<CredentialValue> values)
   {
      Map<Credential, String> map = new EnumMap<>(Credential.class);
      if (values != null)
         for (CredentialValue value : values)
            map.put(value.getType(), value.getValue());
      return map;
   }

   /**
    * @return the value for the credential, which must be given, though it may be null.
    * @throws NoSuchCredentialValueException if no value is given for it.
    */
   static String require(Map<Credential, String> values, Credential credential) throws NoSuchCredentialValueException
   {
      if (!values.containsKey(credential))
         throw new NoSuchCredentialValueException(credential);
      return values.get(credential);
   }

   /**
    * Chains the privilege elevation credentials among the values, if a type other than NONE is
    * given, to the credentials.
    */
   static void chainElevation(Map<Credential, String> values, IChainableCredentials credentials)
   {
      String type = values.get(Credential.PRIVILEGEELEVATIONTYPE);
      if (type != null && !type.isEmpty() && !PrivilegeElevationTypes.NONE.name().equalsIgnoreCase(type))
         credentials.chainCredential(new ChainableCredentials(values.get(Credential.PRIVILEGEELEVATIONUSERNAME),
            values.get(Credential.PRIVILEGEELEVATIONPASSWORD), type.toUpperCase()));
   }
}
