/*
 * Carries a site's organization details between the REST API and the domain SiteOrganization
 * object, in two separate directions. For output, the JSON getters read straight from the wrapped
 * SiteOrganization given to the constructor. For input, the fluent setters fill private fields,
 * validation() checks the email, country and state among them, and assemble() copies all eleven
 * fields into a new SiteOrganization. The two directions share no state, so a setter never changes
 * what a getter returns.
 */
package com.belbeno.nexpose.nsc.api.site.organization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.site.SiteOrganization;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.util.CountryProvinceUtil;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import org.apache.commons.validator.routines.EmailValidator;

public class SiteOrganizationResource extends APIComposedResource<SiteOrganization>
        implements IAssembler<SiteOrganization>, IValidatable<SiteOrganizationResource> {

    /**
     * Request-side values are filled only by the setters and read only by validation(), its
     * helpers and assemble(). Each stays null until its setter is called, and assemble() passes
     * any nulls through unchanged.
     */
    private String m_name;
    private String m_url;
    private String m_contact;
    private String m_jobTitle;
    private String m_email;
    private String m_phone;
    private String m_address;
    private String m_city;
    private String m_state;
    private String m_country;
    private String m_zipCode;

    public SiteOrganizationResource(SiteOrganization organization) {
        super(organization);
    }

    public SiteOrganizationResource() {
    }

    /**
     * Getters read the wrapped domain object, so on a resource built with the no-argument
     * constructor they do not reflect values given to the setters.
     */
    @JsonProperty("address")
    public String getAddress() {
        return m_object.getAddress();
    }

    @JsonProperty("city")
    public String getCity() {
        return m_object.getCity();
    }

    @JsonProperty("contact")
    public String getContact() {
        return m_object.getContact();
    }

    @JsonProperty("country")
    public String getCountry() {
        return m_object.getCountry();
    }

    @JsonProperty("email")
    public String getEmail() {
        return m_object.getEmail();
    }

    @JsonProperty("jobTitle")
    public String getJobTitle() {
        return m_object.getJobTitle();
    }

    @JsonProperty("name")
    public String getName() {
        return m_object.getName();
    }

    @JsonProperty("phone")
    public String getPhone() {
        return m_object.getPhone();
    }

    @JsonProperty("state")
    public String getState() {
        return m_object.getState();
    }

    @JsonProperty("url")
    public String getUrl() {
        // The domain accessor is spelled getURL, while the JSON property is lower-case url.
        return m_object.getURL();
    }

    @JsonProperty("zipCode")
    public String getZipCode() {
        return m_object.getZipCode();
    }

    /**
     * Each setter returns this, so a request resource can be built in one chained expression
     * before validation and assembly.
     */
    public SiteOrganizationResource setAddress(String address) {
        m_address = address;
        return this;
    }

    public SiteOrganizationResource setCity(String city) {
        m_city = city;
        return this;
    }

    public SiteOrganizationResource setContact(String contact) {
        m_contact = contact;
        return this;
    }

    public SiteOrganizationResource setCountry(String country) {
        m_country = country;
        return this;
    }

    public SiteOrganizationResource setEmail(String email) {
        m_email = email;
        return this;
    }

    public SiteOrganizationResource setJobTitle(String jobTitle) {
        m_jobTitle = jobTitle;
        return this;
    }

    public SiteOrganizationResource setName(String name) {
        m_name = name;
        return this;
    }

    public SiteOrganizationResource setPhone(String phone) {
        m_phone = phone;
        return this;
    }

    public SiteOrganizationResource setState(String state) {
        m_state = state;
        return this;
    }

    public SiteOrganizationResource setUrl(String url) {
        m_url = url;
        return this;
    }

    public SiteOrganizationResource setZipCode(String zipCode) {
        m_zipCode = zipCode;
        return this;
    }

    @Override
    public Validation<SiteOrganizationResource> validation() {
        // isValid is called while the chain below is being built rather than deferred, unlike the
        // country and state checks, which pass method references evaluated later by the Validation
        // object.
        EmailValidator validator =  EmailValidator.getInstance();

        // Each rule's argument is true when the value is bad: the email rule passes the negated
        // isValid result, and the helper methods below return true for a rejected country or
        // state. All three properties are marked optional.
        return new Validation<>(this)
            .property("email")
                .value(m_email)
                .optional()
                .not(!validator.isValid(m_email))
                .withMessage("site.email.invalid", m_email)
            .property("country")
                .value(m_country)
                .optional()
                .not(this::validateCountry)
                .withMessage("site.country.invalid", m_country)
            .property("state")
                .value(m_state)
                .optional()
                .not(this::validateState)
                .withMessage("site.state.invalid", m_state);
    }

    @Override
    public SiteOrganization assemble() {
        // A new SiteOrganization is built on each call, and the wrapped object used by the getters
        // is not modified.
        SiteOrganization organization = new SiteOrganization();
        organization.setAddress(m_address);
        organization.setCity(m_city);
        organization.setContact(m_contact);
        organization.setCountry(m_country);
        organization.setState(m_state);
        organization.setEmail(m_email);
        organization.setJobTitle(m_jobTitle);
        organization.setName(m_name);
        organization.setPhone(m_phone);
        organization.setURL(m_url);
        organization.setZipCode(m_zipCode);
        return organization;
    }

    /**
     * Returns true, meaning rejected, when the country is absent from the list that
     * CountryProvinceUtil supplies.
     */
    private boolean validateCountry(String country) {
        return !CountryProvinceUtil.getCountryList().contains(country);
    }

    /**
     * Only a country of United States or Canada, in any letter case, has its state checked against
     * that country's province list; for any other country, or a null country, every state passes.
     * It reads m_country rather than taking a parameter, so the state rule depends on the country
     * field. Example: country Canada with a state missing from Canada's list returns true, and the
     * rule rejects it.
     */
    private boolean validateState(String state) {
        if (m_country != null && (m_country.equalsIgnoreCase("United States") || m_country.equalsIgnoreCase("Canada"))) {
            if (!CountryProvinceUtil.getProvinceList(m_country).contains(state))
            return true; // List does not contain state
        }
        return false;
    }

}
