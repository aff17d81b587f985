/*
 * Converts between the silo domain object and the v2.0 API silo resource, in both directions.
 * toResource copies the silo's scalar fields first. It then copies tenant info and, when PCI info
 * exists, its merchant and QSA parts; each absent piece leaves the matching resource field unset.
 * toSilo runs SiloResourceValidator on the whole resource before building anything, then turns the
 * tenant and PCI sections back into domain objects and validates each section as it builds it. The
 * contact and address helpers are shared by the tenant, merchant and QSA paths.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.tenant.BusinessName;
import com.belbeno.nex.nsc.silo.tenant.ContactLocation;
import com.belbeno.nex.nsc.silo.tenant.ContactName;
import com.belbeno.nex.nsc.silo.tenant.MerchantInfo;
import com.belbeno.nex.nsc.silo.tenant.MerchantType;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.QSAInfo;
import com.belbeno.nex.nsc.silo.tenant.TenantInfo;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.AddressResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.ContactResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MerchantInfoResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.QSAInfoResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.TenantInfoResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SiloResourceAssembler {

  /**
   * Maps each silo into a new list in iteration order. A null collection throws on the loop, and a
   * null element throws in the single-silo overload.
   */
  public Collection<SiloResource> toResource(Collection<Silo> silos) {
    Collection<SiloResource> resources = new ArrayList<SiloResource>();
    for (Silo silo : silos) {
      resources.add(toResource(silo));
    }
    return resources;
  }

  /**
   * The ID and profile ID are cast to String, so a silo whose IDs hold another type fails with
   * ClassCastException.
   */
  public SiloResource toResource(Silo silo) {
    Objects.requireNonNull(silo, "The silo value object parameter cannot be null");
    SiloResource siloResource = new SiloResource();
    siloResource.setName(silo.getName());
    siloResource.setID((String) silo.getID().getID());
    siloResource.setProfileID((String) silo.getProfileID().getID());
    siloResource.setDescription(silo.getDescription());
    siloResource.setDbServerId(silo.getDatabaseID());
    siloResource.setMaxAssets(silo.getMaxAssets());
    siloResource.setMaxHostedAssets(silo.getMaxHostedAssets());
    siloResource.setMaxUsers(silo.getMaxUsers());

    // Tenant info is optional; when it is null, the resource's tenant field stays as the new
    // resource created it.
    setTenantInfoInResource(silo.getTenantInfo(), siloResource);

    // Merchant and QSA info live inside PCI info, and each is copied only if present. For example,
    // a silo with PCI info but no QSA info yields a resource with merchant info only.
    PCIInfo pciInfo = silo.getPCIInfo();
    if (pciInfo != null) {
      setMerchantInfoInResource(pciInfo.getMerchantInfo(), siloResource);
      setQSAInfoInResource(pciInfo.getQSAInfo(), siloResource);
    }
    return siloResource;
  }

  /**
   * Validation runs first, so a rejected resource throws SiloServiceException before any domain
   * object exists. The Silo constructor takes max users before max hosted assets, which is not the
   * order of the setters in toResource.
   */
  public Silo toSilo(SiloResource siloResource) throws SiloServiceException {
    Objects.requireNonNull(siloResource, "Silo Resource cannot be null.");
    SiloResourceValidator.validate(siloResource);
    Silo silo = new Silo(new SiloID(siloResource.getID()),
      siloResource.getName(),
      new SiloProfileID(siloResource.getProfileID()),
      siloResource.getDescription(),
      siloResource.getDBServerId(),
      siloResource.getMaxAssets(),
      siloResource.getMaxUsers(),
      siloResource.getMaxHostedAssets());
    // The tenant section and the PCI section each resolve to null when the client left them
    // uninitialized.
    silo.setTenantInfo(getTenantInfo(siloResource.getTenantInfo()));
    silo.setPCIInfo(getPCIInfo(siloResource));
    return silo;
  }

  /**
   * The new MerchantInfoResource is attached only when merchant info is present. Merchant types
   * and DBA names go out as strings in HashSets, so duplicates collapse and order is lost. A null
   * or empty collection leaves the resource field unset rather than empty. Contact and address are
   * added only when present.
   */
  private void setMerchantInfoInResource(MerchantInfo merchantInfo, SiloResource siloResource) {
    if (merchantInfo != null) {
      MerchantInfoResource merchantInfoResource = new MerchantInfoResource();
      merchantInfoResource.setMerchantName(merchantInfo.getCompanyName().getName());
      merchantInfoResource.setMerchantURL(merchantInfo.getCompanyURL());
      merchantInfoResource.setEmail(merchantInfo.getContactEmail());
      merchantInfoResource.setPhone(merchantInfo.getContactPhone());
      merchantInfoResource.setHasAcquirerRelationship(merchantInfo.isInRelationshipWithAcquirer());
      merchantInfoResource.setHasThirdPartyRelationship(merchantInfo.isInRelationshipWithThirdParty());
      merchantInfoResource.setPaymentApplication(merchantInfo.getPaymentApplicationInUse());
      merchantInfoResource.setPaymentApplicationVersion(merchantInfo.getPaymentApplicationVersion());
      Collection<MerchantType> merchantTypes = merchantInfo.getTypes();
      if (merchantTypes != null && !merchantTypes.isEmpty()) {
        Collection<String> merchantTypeValues = new HashSet<String>();
        for (MerchantType merchantType : merchantTypes) {
          // The enum constant name is exactly what getMerchantInfo later parses back with
          // MerchantType.valueOf.
          merchantTypeValues.add(merchantType.name());
        }
        merchantInfoResource.setMerchantTypes(merchantTypeValues);
      }
      Collection<BusinessName> dbas = merchantInfo.getDBAs();
      if (dbas != null && !dbas.isEmpty()) {
        Collection<String> dbaValues = new HashSet<String>();
        for (BusinessName dba : dbas) {
          dbaValues.add(dba.getName());
        }
        merchantInfoResource.setDbas(dbaValues);
      }
      ContactName contactName = merchantInfo.getContactName();
      if (contactName != null) {
        ContactResource contactResource = new ContactResource();
        contactResource.setTitle(contactName.getPositionTitle());
        contactResource.setFirstName(contactName.getFirst());
        contactResource.setLastName(contactName.getLast());
        merchantInfoResource.setContact(contactResource);
      }
      ContactLocation contactLocation = merchantInfo.getContactLocation();
      if (contactLocation != null) {
        AddressResource addressResource = new AddressResource();
        addressResource.setAddressLine1(contactLocation.getAddressLine1());
        addressResource.setAddressLine2(contactLocation.getAddressLine2());
        addressResource.setCity(contactLocation.getCity());
        addressResource.setState(contactLocation.getState());
        addressResource.setZip(contactLocation.getZip());
        addressResource.setCountry(contactLocation.getCountry());
        merchantInfoResource.setAddress(addressResource);
      }
      siloResource.setMerchantInfo(merchantInfoResource);
    }
  }

  /**
   * Follows the same pattern as the merchant copy without the merchant-only fields: company name,
   * URL, email and phone, plus contact and address when present.
   */
  private void setQSAInfoInResource(QSAInfo qsaInfo, SiloResource siloResource) {
    if (qsaInfo != null) {
      QSAInfoResource qsaInfoResource = new QSAInfoResource();
      qsaInfoResource.setCompanyName(qsaInfo.getCompanyName().getName());
      qsaInfoResource.setCompanyURL(qsaInfo.getCompanyURL());
      qsaInfoResource.setEmail(qsaInfo.getContactEmail());
      qsaInfoResource.setPhone(qsaInfo.getContactPhone());
      ContactName contactName = qsaInfo.getContactName();
      if (contactName != null) {
        ContactResource contactResource = new ContactResource();
        contactResource.setTitle(contactName.getPositionTitle());
        contactResource.setFirstName(contactName.getFirst());
        contactResource.setLastName(contactName.getLast());
        qsaInfoResource.setContact(contactResource);
      }
      ContactLocation contactLocation = qsaInfo.getContactLocation();
      if (contactLocation != null) {
        AddressResource addressResource = new AddressResource();
        addressResource.setAddressLine1(contactLocation.getAddressLine1());
        addressResource.setAddressLine2(contactLocation.getAddressLine2());
        addressResource.setCity(contactLocation.getCity());
        addressResource.setState(contactLocation.getState());
        addressResource.setZip(contactLocation.getZip());
        addressResource.setCountry(contactLocation.getCountry());
        qsaInfoResource.setAddress(addressResource);
      }
      siloResource.setQsaInfo(qsaInfoResource);
    }
  }

  /**
   * Returns null only when neither the merchant section nor the QSA section was initialized. If
   * either was, the merchant section is always converted and validated. The QSA part becomes null
   * inside PCIInfo when that section alone was left uninitialized.
   */
  private PCIInfo getPCIInfo(SiloResource siloResource) throws SiloServiceException {
    MerchantInfoResource merchantInfoResource = siloResource.getMerchantInfo();
    QSAInfoResource qsaInfoResource = siloResource.getQsaInfo();

    if (!merchantInfoResource.isInitialized() && !qsaInfoResource.isInitialized()) {
      return null;
    }

    return new PCIInfo(getMerchantInfo(merchantInfoResource), getQSAInfo(qsaInfoResource));
  }

  /**
   * Validates the merchant section, including its address and contact, before any conversion. It
   * then turns the DBA strings into BusinessName values and the type strings into MerchantType
   * constants, both collected into sets.
   */
  private MerchantInfo getMerchantInfo(MerchantInfoResource resource) throws SiloServiceException {
    SiloResourceValidator.validate(resource);
    Collection<String> dbaStrings = resource.getDbas();
    Collection<BusinessName> businessNames = new HashSet<BusinessName>();
    for (String dbaString : dbaStrings) {
      businessNames.add(new BusinessName(dbaString));
    }
    Collection<String> resourceMerchantTypes = resource.getMerchantTypes();
    Set<MerchantType> merchantTypes = new HashSet<MerchantType>();
    for (String resourceMerchantType : resourceMerchantTypes) {
      try {
        // valueOf needs the exact constant name, case included. For example, a lowercase spelling
        // of a valid name throws IllegalArgumentException, which is rethrown as
        // INVALID_MERCHANT_TYPE naming the rejected value.
        merchantTypes.add(MerchantType.valueOf(resourceMerchantType));
      } catch (IllegalArgumentException ex) {
        throw new SiloServiceException(SiloServiceException.ErrorCode.INVALID_MERCHANT_TYPE, "Invalid merchant type specified {}", new Object[]{resourceMerchantType == null ? "null" : resourceMerchantType});
      }
    }

    // Arguments are positional and follow the MerchantInfo constructor, so reordering them would
    // silently swap same-typed values such as phone and email.
    return new MerchantInfo(new BusinessName(resource.getMerchantName()),
      businessNames,
      getContactName(resource.getContact()),
      resource.getPhone(),
      getContactLocation(resource.getAddress()),
      resource.getEmail(),
      merchantTypes,
      null,
      resource.getMerchantURL(),
      resource.isHasAcquirerRelationship(),
      resource.isHasThirdPartyRelationship(),
      resource.getPaymentApplication(),
      resource.getPaymentApplicationVersion()
      );
  }

  /**
   * An uninitialized QSA section yields null and skips validation, so the resulting PCI info can
   * carry merchant details only.
   */
  private QSAInfo getQSAInfo(QSAInfoResource resource) throws SiloServiceException {
    if (!resource.isInitialized()) {
      return null;
    }

    SiloResourceValidator.validate(resource);
    // Here email comes before phone, whereas in the MerchantInfo call phone precedes the location.
    // Keep each call in step with its own constructor.
    return new QSAInfo(new BusinessName(resource.getCompanyName()),
      getContactName(resource.getContact()),
      getContactLocation(resource.getAddress()),
      resource.getEmail(),
      resource.getPhone(),
      resource.getCompanyURL());
  }

  /**
   * Uninitialized means no tenant info; otherwise the section is validated, then built. URL, email
   * and phone are set after construction because the TenantInfo constructor takes only name,
   * location and contact.
   */
  private TenantInfo getTenantInfo(TenantInfoResource tenantInfoResource) throws SiloServiceException {
    if (!tenantInfoResource.isInitialized()) {
      return null;
    }

    SiloResourceValidator.validate(tenantInfoResource);
    TenantInfo tenantInfo = new TenantInfo(
      new BusinessName(tenantInfoResource.getCompanyName()),
      getContactLocation(tenantInfoResource.getAddress()),
      getContactName(tenantInfoResource.getContact()));
    tenantInfo.setURL(tenantInfoResource.getTenantURL());
    tenantInfo.setPrimaryContactEmail(tenantInfoResource.getEmail());
    tenantInfo.setPrimaryContactPhone(tenantInfoResource.getPhone());
    return tenantInfo;
  }

  /**
   * Callers reach this only after the validator has read the contact's first and last names, so
   * the contact is already known to be non-null here.
   */
  private ContactName getContactName(ContactResource contactResource) {
    return new ContactName(
      contactResource.getTitle(),
      contactResource.getFirstName(),
      contactResource.getLastName());
  }

  /**
   * The ContactLocation constructor takes state before city, the reverse of the setter order used
   * when building an AddressResource.
   */
  private ContactLocation getContactLocation(AddressResource addressResource) {
    return new ContactLocation(
      addressResource.getAddressLine1(),
      addressResource.getAddressLine2(),
      addressResource.getState(),
      addressResource.getCity(),
      addressResource.getZip(),
      addressResource.getCountry());
  }

  /**
   * Mirrors getTenantInfo in the other direction: it copies name, URL, email and phone, then adds
   * the address and contact only when present.
   */
  private void setTenantInfoInResource(TenantInfo info, SiloResource resource) {
    if (info != null) {
      TenantInfoResource tenantInfoResource = new TenantInfoResource();
      tenantInfoResource.setCompanyName(info.getName().getName());
      tenantInfoResource.setTenantURL(info.getURL());
      tenantInfoResource.setEmail(info.getPrimaryContactEmail());
      tenantInfoResource.setPhone(info.getPrimaryContactPhone());
      ContactLocation contactLocation = info.getLocation();
      if (contactLocation != null) {
        AddressResource addressResource = new AddressResource();
        addressResource.setAddressLine1(contactLocation.getAddressLine1());
        addressResource.setAddressLine2(contactLocation.getAddressLine2());
        addressResource.setCity(contactLocation.getCity());
        addressResource.setState(contactLocation.getState());
        addressResource.setZip(contactLocation.getZip());
        addressResource.setCountry(contactLocation.getCountry());
        tenantInfoResource.setAddress(addressResource);
      }
      ContactName contactName = info.getPrimaryContactName();
      if (contactName != null) {
        ContactResource contactResource = new ContactResource();
        contactResource.setTitle(contactName.getPositionTitle());
        contactResource.setFirstName(contactName.getFirst());
        contactResource.setLastName(contactName.getLast());
        tenantInfoResource.setContact(contactResource);
      }
      resource.setTenantInfo(tenantInfoResource);
    }
  }
}
