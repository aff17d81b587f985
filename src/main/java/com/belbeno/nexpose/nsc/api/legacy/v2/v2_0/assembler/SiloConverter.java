/*
 * Converts tenant and PCI merchant details between the domain TenantInfo and PCIInfo objects and
 * XML text, using SiloAssembler's v1.2 objects (PCIMerchant, OrganizationContact, Address, DBAs)
 * in between. The two FromXML methods parse XML into those objects and rebuild domain values from
 * them. The two XML methods build those objects from domain values and let SiloAssembler render
 * them. Merchant types are seven separate booleans on PCIMerchant and a MerchantType set in the
 * domain. Each public method rejects a null argument with NullPointerException and rethrows any
 * Api12Exception as SiloConversionException, and the private helpers share the mapping of names
 * and addresses.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler;

import com.belbeno.nex.nsc.silo.tenant.BusinessName;
import com.belbeno.nex.nsc.silo.tenant.ContactLocation;
import com.belbeno.nex.nsc.silo.tenant.ContactName;
import com.belbeno.nex.nsc.silo.tenant.MerchantInfo;
import com.belbeno.nex.nsc.silo.tenant.MerchantType;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nex.nsc.silo.tenant.QSAInfo;
import com.belbeno.nex.nsc.silo.tenant.TenantInfo;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.Address;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.DBA;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.DBAs;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.OrganizationContact;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.common.PCIMerchant;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.silo.SiloAssembler;
import com.belbeno.nexpose.tenant.ISiloConverter;
import com.belbeno.nexpose.tenant.SiloConversionException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SiloConverter implements ISiloConverter {
    /**
     * Parses merchant XML into PCIInfo: the merchant type flags become a set, DBA entries become
     * BusinessNames, and the QSA contact becomes an optional QSAInfo.
     */
    @Override
    public PCIInfo getPCIInfoFromXML(String xml) throws SiloConversionException {
        // A null string fails here with NullPointerException carrying this message, before any
        // parsing.
        Objects.requireNonNull(xml, "PCI Information XML");
        try {
            PCIMerchant merchant = SiloAssembler.getMerchantFromXML(xml);
            // Each true flag adds one MerchantType. For example, a merchant flagged retail and
            // e-commerce yields {RETAILER, E_COMMERCE}, and a merchant with no flags yields an
            // empty set.
            Set<MerchantType> merchantTypes = new HashSet();
            if(merchant.isEcommerce()) {
                merchantTypes.add(MerchantType.E_COMMERCE);
            }
            if(merchant.isGrocery()) {
                merchantTypes.add(MerchantType.GROCERY_AND_SUPERMARKETS);
            }
            if(merchant.isMailOrder()) {
                merchantTypes.add(MerchantType.MAIL_TELEPHONE_ORDER);
            }
            if(merchant.isPetroleum()) {
                merchantTypes.add(MerchantType.PETROLEUM);
            }
            if(merchant.isRetail()) {
                merchantTypes.add(MerchantType.RETAILER);
            }
            if(merchant.isTravel()) {
                merchantTypes.add(MerchantType.TRAVEL_AND_ENTERTAINMENT);
            }
            if(merchant.isTelecommunication()) {
                merchantTypes.add(MerchantType.TELECOMMUNICATION);
            }

            // This raw collection holds BusinessName values; when the merchant has no DBAs it
            // stays empty rather than null.
            Collection dbaCollection = new HashSet();
            DBAs dbas = merchant.getDBAs();
            if(dbas != null) {
                for(DBA dba : dbas.getDBAs()) {
                    dbaCollection.add(new BusinessName(dba.getName()));
                }
            }

            // The contact name and the address go through the shared helpers below; the other
            // values are copied as read from the parsed merchant.
            MerchantInfo merchantInfo = new MerchantInfo(
                    new BusinessName(merchant.getCompany()),
                    dbaCollection,
                    getContactName(merchant),
                    merchant.getPhoneNumber(),
                    getContactLocation(merchant.getAddress()),
                    merchant.getEmailAddress(),
                    merchantTypes,
                    null,
                    merchant.getURL(),
                    merchant.isAcquirerRelationship(),
                    merchant.isAgentRelationship(),
                    merchant.getPaymentApplication(),
                    merchant.getPaymentVersion()
            );

            // QSA details are optional: when getQSA() returns null, PCIInfo is built with a null
            // QSAInfo.
            QSAInfo qsa = null;
            OrganizationContact qsaContact = merchant.getQSA();
            if(qsaContact != null) {
                qsa = new QSAInfo(
                        new BusinessName(qsaContact.getCompany()),
                        getContactName(qsaContact),
                        getContactLocation(qsaContact.getAddress()),
                        qsaContact.getEmailAddress(),
                        qsaContact.getPhoneNumber(),
                        qsaContact.getURL()
                );
            }
            return new PCIInfo(merchantInfo, qsa);
        } catch(Api12Exception e) {
            // A failure from SiloAssembler surfaces as the checked SiloConversionException, with
            // the original exception as its cause.
            throw new SiloConversionException("Unable to parse XML data", e);
        }
    }

    /**
     * Parses an organization contact into TenantInfo; the company becomes the BusinessName, and
     * the address and contact name use the same helpers as the PCI path.
     */
    @Override
    public TenantInfo getTenantInfoFromXML(String xml) throws SiloConversionException {
        Objects.requireNonNull(xml, "Tenant Information XML");
        try {
            OrganizationContact orgContact = SiloAssembler.getOrganizationFromXML(xml);
            return new TenantInfo(
                    new BusinessName(orgContact.getCompany()),
                    getContactLocation(orgContact.getAddress()),
                    getContactName(orgContact),
                    orgContact.getPhoneNumber(),
                    orgContact.getEmailAddress(),
                    orgContact.getURL()
            );
        } catch(Api12Exception e) {
            throw new SiloConversionException("Unable to parse XML data", e);
        }
    }

    /**
     * Reverse of getPCIInfoFromXML: flattens PCIInfo into a PCIMerchant and returns the XML that
     * SiloAssembler renders for it.
     */
    @Override
    public String getPCIInfoXML(PCIInfo pciInfo) throws SiloConversionException {
        Objects.requireNonNull(pciInfo, "PCI information");
        try {
            MerchantInfo merchant = pciInfo.getMerchantInfo();
            Set<MerchantType> merchantTypes = merchant.getTypes();

            // The type set is turned back into the seven booleans that PCIMerchant takes; a
            // MerchantType value outside these seven is not written.
            boolean retail = merchantTypes.contains(MerchantType.RETAILER);
            boolean petroleum = merchantTypes.contains(MerchantType.PETROLEUM);
            boolean travel = merchantTypes.contains(MerchantType.TRAVEL_AND_ENTERTAINMENT);
            boolean telecom = merchantTypes.contains(MerchantType.TELECOMMUNICATION);
            boolean ecommerce = merchantTypes.contains(MerchantType.E_COMMERCE);
            boolean grocery = merchantTypes.contains(MerchantType.GROCERY_AND_SUPERMARKETS);
            boolean mailOrder = merchantTypes.contains(MerchantType.MAIL_TELEPHONE_ORDER);

            // The contact name and location are dereferenced without checks, as are
            // getCompanyName() and getCompanyURL(), so all of them must be non-null.
            ContactName contactName = merchant.getContactName();
            ContactLocation contactLocation = merchant.getContactLocation();
            PCIMerchant pciMerchant = new PCIMerchant(
                contactName.getFirst(),
                contactName.getLast(),
                contactName.getPositionTitle(),
                merchant.getCompanyName().toString(),
                pciInfo.getMerchantInfo().getContactPhone(),
                merchant.getContactEmail(),
                new Address(contactLocation.getAddressLine1(),
                    contactLocation.getAddressLine2(),
                    contactLocation.getCity(),
                    contactLocation.getState(),
                    contactLocation.getZip(),
                    contactLocation.getCountry()),
                merchant.getCompanyURL().toString(),
                retail,
                petroleum,
                travel,
                telecom,
                ecommerce,
                grocery,
                mailOrder,
                merchant.isInRelationshipWithThirdParty(),
                merchant.isInRelationshipWithAcquirer(),
                merchant.getPaymentApplicationInUse(),
                merchant.getPaymentApplicationVersion()
            );

            // DBAs are set only when the domain collection is non-null; an empty collection still
            // sets an empty DBAs object.
            Collection dbaCollection = merchant.getDBAs();
            if(dbaCollection != null) {
                DBAs dbas = new DBAs();
                for(BusinessName dba : (Collection<BusinessName>) dbaCollection) {
                    dbas.addDBA(new DBA(dba.getName()));
                }
                pciMerchant.setDBAs(dbas);
            }
            // setQSA is called only when QSA details are present.
            QSAInfo qsa = pciInfo.getQSAInfo();
            if(qsa != null) {
                ContactName contactName1= qsa.getContactName();
                ContactLocation contactLocation1 = qsa.getContactLocation();
                pciMerchant.setQSA(new OrganizationContact(
                        contactName1.getFirst(),
                        contactName1.getLast(),
                        contactName1.getPositionTitle(),
                        qsa.getCompanyName().toString(),
                        qsa.getContactPhone(),
                        qsa.getContactEmail(),
                        new Address(contactLocation1.getAddressLine1(),
                                contactLocation1.getAddressLine2(),
                                contactLocation1.getCity(),
                                contactLocation1.getState(),
                                contactLocation1.getZip(),
                                contactLocation1.getCountry()),
                        qsa.getCompanyURL()
                ));
            }
            // The Api12Exception that rendering can throw is wrapped below, in the same way as
            // parse errors.
            return SiloAssembler.getPCIInfoXML(pciMerchant);
        } catch(Api12Exception e) {
            throw new SiloConversionException("Unable to parse XML data", e);
        }
    }

    /**
     * Builds an OrganizationContact from TenantInfo and renders it as XML; the primary contact
     * name, the location, the tenant name and the URL are dereferenced directly, so all of them
     * must be non-null.
     */
    @Override
    public String getTenantInfoXML(TenantInfo tenantInfo) throws SiloConversionException {
        Objects.requireNonNull(tenantInfo, "Tenant information");
        try {
             ContactName name = tenantInfo.getPrimaryContactName();
             ContactLocation location = tenantInfo.getLocation();
             OrganizationContact org = new OrganizationContact(
                name.getFirst(),
                name.getLast(),
                name.getPositionTitle(),
                tenantInfo.getName().toString(),
                tenantInfo.getPrimaryContactPhone(),
                tenantInfo.getPrimaryContactEmail(),
                new Address(
                       location.getAddressLine1(),
                       location.getAddressLine2(),
                       location.getCity(),
                       location.getState(),
                       location.getZip(),
                       location.getCountry()
                ),
                tenantInfo.getURL().toString()
            );
            return SiloAssembler.getTenantInfoXML(org);
        } catch(Api12Exception e) {
            throw new SiloConversionException("Unable to parse XML data", e);
        }
    }

    /**
     * Copies the merchant's title, first name and last name into a ContactName; the PCI parse path
     * uses it for the merchant contact.
     */
    private ContactName getContactName(PCIMerchant merchant) {
        return new ContactName(
                merchant.getTitle(),
                merchant.getFirstName(),
                merchant.getLastName()
        );
    }

    /**
     * Does the same mapping for an OrganizationContact, and is used for the QSA contact and the
     * tenant organization.
     */
    private ContactName getContactName(OrganizationContact orgContact) {
        return new ContactName(
                orgContact.getTitle(),
                orgContact.getFirstName(),
                orgContact.getLastName()
        );
    }

    /**
     * Copies the six parts of the Address into a ContactLocation; address must be non-null, and
     * the method serves merchant, QSA and tenant addresses alike.
     */
    private ContactLocation getContactLocation(Address address) {
        return new ContactLocation(
                address.getLine1(),
                address.getLine2(),
                address.getState(),
                address.getCity(),
                address.getZip(),
                address.getCountry()
        );
    }
}
