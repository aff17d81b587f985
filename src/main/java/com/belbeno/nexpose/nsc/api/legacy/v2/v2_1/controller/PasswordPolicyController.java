/*
 * Lets an administrator replace the current silo's password policy and lets callers read it back.
 * The POST handler looks up the silo and request user, rejects non-admins with a logged
 * PrivilegeException, and validates the body through the resource's own validate method. It then
 * copies the limits into a new PasswordPolicy and swaps it in, removing the silo's policy before
 * setting the new one. GET copies the stored policy field by field into the same resource type,
 * and a failed validation becomes a 400 JSON list of localized messages.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.PasswordPolicyService;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.RequestErrorMessages;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.PasswordPolicyResource;
import com.belbeno.nexpose.password.PasswordPolicy;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@APIEndpointController
public class PasswordPolicyController extends BaseAPIController {

    /**
     * Used only to serialize error messages in handleBindException.
     */
    private ObjectMapper m_objectMapper;
    private PasswordPolicyService m_passwordPolicyService;
    /**
     * Supplies the user behind the current request, checked for admin rights before any change is
     * made.
     */
    private IRequestUserProvider m_requestUserProvider;
    /**
     * Supplies the current silo ID; the POST handler uses it only in the log entry written on a
     * refused attempt.
     */
    private ISiloIDProvider m_siloIDProvider;

    public void setPasswordPolicyService(PasswordPolicyService passwordPolicyService) {
        this.m_passwordPolicyService = Contracts.nonNullValue(passwordPolicyService, "password policy service");
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.m_objectMapper = Contracts.nonNullValue(objectMapper, "object mapper");
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
        m_requestUserProvider = Contracts.nonNullValue(requestUserProvider, "request user provider");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
    }

    /**
     * Answers with the constant 1 on success. The admin check runs before validation, so a
     * non-admin gets the PrivilegeException even for an invalid body, and nothing is removed
     * unless validation has passed.
     */
    @RequestMapping(value = "/password_policy", method = {RequestMethod.POST})
    @ResponseBody
    public int setPasswordPolicy(@RequestBody PasswordPolicyResource passwordPolicyResource) throws BindException {

        SiloID siloID = Contracts.nonNullValue(m_siloIDProvider.getID(), "silo ID");
        User user = Contracts.nonNullValue(m_requestUserProvider.getUser(), "user");
        if (!user.isAdmin()) {
            // As the user does not have the ability to manage password policies, we log an invalid attempt.
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("User does not have privileges to manage password policies.",
                new String[]{LogUtils.forUser(user.getUserID(), siloID.toString())}));
            throw new PrivilegeException("User does not have privileges to manage password policies.");
        }

        // validate
        BindingResult result = new BeanPropertyBindingResult(passwordPolicyResource, "PasswordPolicyResource");
        // The resource validates itself against the BindingResult instead of going through a
        // separate Spring Validator.
        passwordPolicyResource.validate(result);
        if (result.hasErrors()) {
            throw new BindException(result);
        }

        // replace the silo's password policy
        PasswordPolicy passwordPolicy = new PasswordPolicy();
        passwordPolicy.setMinimumRequiredLength(passwordPolicyResource.getMinLength());
        passwordPolicy.setMaximumRequiredLength(passwordPolicyResource.getMaxLength());
        passwordPolicy.setRequiredNumberOfCapitals(passwordPolicyResource.getCapitals());
        passwordPolicy.setRequiredNumberOfDigits(passwordPolicyResource.getDigits());
        passwordPolicy.setRequiredNumberOfSpecialChars(passwordPolicyResource.getSpecialChars());
        passwordPolicy.setExpirationDays(passwordPolicyResource.getExpirationDays());

        // Removal comes first; the policy name from the body is passed separately because it is
        // not set on the PasswordPolicy built above.
        m_passwordPolicyService.removeSiloPasswordPolicy();

        m_passwordPolicyService.setSiloPasswordPolicy(passwordPolicy, passwordPolicyResource.getPolicyName());

        return 1;
    }

    /**
     * Also answers HEAD. The name is read from the stored policy, while min and max length,
     * required capitals, digits, special characters and expiration days map one to one onto the
     * resource.
     */
    @RequestMapping(value = "/password_policy", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public PasswordPolicyResource getPasswordPolicy() {
        PasswordPolicy policy = m_passwordPolicyService.getSiloPasswordPolicy();
        PasswordPolicyResource resource = new PasswordPolicyResource();
        resource.setPolicyName(policy.getPolicyName());
        resource.setMinLength(policy.getMinimumRequiredLength());
        resource.setMaxLength(policy.getMaximumRequiredLength());
        resource.setCapitals(policy.getRequiredNumberOfCapitals());
        resource.setDigits(policy.getRequiredNumberOfDigits());
        resource.setSpecialChars(policy.getRequiredNumberOfSpecialChars());
        resource.setExpirationDays(policy.getExpirationDays());
        return resource;
    }

    @ExceptionHandler(value = BindException.class)
    public ModelAndView handleBindException(BindException ex, HttpServletResponse response, Locale locale) throws IOException {
        // Field errors that are not binding failures are resolved to messages for the request
        // locale. The list is then serialized to a JSON string under "response" and rendered
        // through the jsonResponse view with status 400.
        RequestErrorMessages errors = new RequestErrorMessages();
        List<FieldError> fieldErrors = (List<FieldError>) (List) ex.getAllErrors();
        for (FieldError e : fieldErrors) {
            if (!e.isBindingFailure()) {
                errors.addError(m_messageSource.getMessage(e, locale));
            }
        }

        ModelAndView modelAndView = new ModelAndView();
        modelAndView.addObject("response", m_objectMapper.writeValueAsString(errors));

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        modelAndView.setViewName("responses/jsonResponse");
        return modelAndView;
    }
}
