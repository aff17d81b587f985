/*
 * Checks client-supplied silo resources before SiloResourceAssembler turns them into domain
 * objects, throwing SiloServiceException at the first rule that fails. Each overload checks its
 * own fields. The tenant, merchant and QSA overloads then delegate to the address and contact
 * overloads, so one call covers a whole section. Every failure carries the same error code and
 * differs only in the message and the field name filled into it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.AddressResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.ContactResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MerchantInfoResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.QSAInfoResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.TenantInfoResource;

import org.apache.commons.lang.StringUtils;

public class SiloResourceValidator {

  /**
   * Checks stop at the first failure, so a resource with both a blank name and negative max users
   * reports only the name. The description is optional but capped at 1024 characters.
   */
  public static void validate(SiloResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("Silo name", resource.getName());
    // A 256-character name passes and a 257-character name fails.
    validateCorrectLength("Silo name", resource.getName(), 256);
    validateNotNullOrEmpty("Silo ID", resource.getID());
    validateNotNullOrEmpty("Silo profile ID", resource.getProfileID());
    validateCorrectLength("Silo description", resource.getDescription(), 1024);
    validateNotNullOrEmpty("Silo DB server ID", resource.getDBServerId());
    validateNonNegative("Max assets", resource.getMaxAssets());
    validateNonNegative("Max users", resource.getMaxUsers());
    validateNonNegative("Max hosted assets", resource.getMaxHostedAssets());
  }

  public static void validate(TenantInfoResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("Tenant phone number", resource.getPhone());
    validateNotNullOrEmpty("Tenant company name", resource.getCompanyName());
    // Address and contact go through their own overloads, whose first getter call needs both
    // objects to be present.
    validate(resource.getAddress());
    validate(resource.getContact());
  }

  public static void validate(MerchantInfoResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("Payment application name", resource.getPaymentApplication());
    validateNotNullOrEmpty("Payment application version", resource.getPaymentApplicationVersion());
    validateNotNullOrEmpty("Merchant phone number", resource.getPhone());
    validateNotNullOrEmpty("Merchant company name", resource.getMerchantName());

    validate(resource.getAddress());
    validate(resource.getContact());
  }

  public static void validate(QSAInfoResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("QSA phone number", resource.getPhone());
    validateNotNullOrEmpty("QSA company name", resource.getCompanyName());
    validate(resource.getAddress());
    validate(resource.getContact());
  }

  public static void validate(AddressResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("Tenant address line 1", resource.getAddressLine1());
    validateNotNullOrEmpty("Tenant state", resource.getState());
    validateNotNullOrEmpty("Tenant city", resource.getCity());
    validateNotNullOrEmpty("Tenant zip", resource.getZip());
    validateNotNullOrEmpty("Tenant country", resource.getCountry());
  }

  /**
   * The title is optional; first and last names are required.
   */
  public static void validate(ContactResource resource) throws SiloServiceException {
    validateNotNullOrEmpty("Tenant first name", resource.getFirstName());
    validateNotNullOrEmpty("Tenant last name", resource.getLastName());
  }

  /**
   * isNotBlank treats null, empty and whitespace-only strings alike, so a value of three spaces is
   * rejected as missing.
   */
  private static void validateNotNullOrEmpty(String name, String value) throws SiloServiceException {
    if (!StringUtils.isNotBlank(value)) {
      throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "{0} is a required value", new Object[]{name});
    }
  }

  /**
   * A null value passes here, leaving the required check to validateNotNullOrEmpty. Only lengths
   * strictly above the limit fail.
   */
  private static void validateCorrectLength(String name, String value, int length) throws SiloServiceException {
    if (value != null && value.length() > length) {
      throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "{0} has exceeded the allowed limit of {1} characters", new Object[]{name, length});
    }
  }

  /**
   * Zero is accepted; only values below zero fail.
   */
  private static void validateNonNegative(String name, int value) throws SiloServiceException {
    if (value < 0) {
      throw new SiloServiceException(SiloServiceException.ErrorCode.SILO_REFERENCED, "{0} cannot be negative", new Object[]{name});
    }
  }
}
