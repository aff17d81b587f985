package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SMTPAlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SNMPAlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanTargetsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebFormAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHPublicKeyResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;

/**
 * A site posted through the v2.1 API, checked as a whole before it is saved: each section by its
 * own validator, each error under the path of the item that has it.
 */
class SiteConfigurationValidatorTest
{
    private static SiteConfigurationValidator validator()
    {
        SiteConfigurationValidator validator = new SiteConfigurationValidator();
        validator.setTargetCredentialsResourceValidator(new TargetCredentialsResourceValidator());
        validator.setSiteOrganizationResourceValidator(new SiteOrganizationResourceValidator());
        validator.setSiteConfigurationTagResourceValidator(new SiteConfigurationTagResourceValidator());
        validator.setScanTargetsResourceValidator(new ScanTargetsResourceValidator());
        validator.setAlertResourceValidator(new AlertResourceValidator());
        validator.setWebAuthResourceValidator(new WebAuthResourceValidator());
        validator.setScanSchedulesResourceValidator(new ScanSchedulesResourceValidator());
        validator.setBlackoutResourceValidator(new BlackoutResourceValidator());
        return validator;
    }

    private static ScanTargetsResource targets(String... addresses)
    {
        ScanTargetsResource targets = new ScanTargetsResource();
        targets.setAddresses(new ArrayList<>(List.of(addresses)));
        targets.setAssetGroups(new ArrayList<>());
        return targets;
    }

    private static Set<String> codes(SiteConfigurationResource site)
    {
        Errors errors = new BeanPropertyBindingResult(site, "site");
        validator().validate(site, errors);
        Set<String> codes = new TreeSet<>();
        for (FieldError error : errors.getFieldErrors())
            codes.add(error.getField() + " " + error.getCode());
        return codes;
    }

    @Test
    void acceptsAWellFormedSite()
    {
        SiteConfigurationResource site = new SiteConfigurationResource();
        site.setName("Branch office");
        site.setIncludedTargets(targets("10.0.0.0/24", "mail.example.com"));
        site.setExcludedTargets(targets("10.0.0.7"));
        SSHResource ssh = new SSHResource("ssh");
        ssh.setName("root");
        ssh.setPermissionElevationType("NONE");
        site.setCredentials(List.of(ssh));
        SMTPAlertResource mail = new SMTPAlertResource();
        mail.setName("mail");
        mail.setRecipients(Set.of("soc@example.com"));
        site.setAlerts(List.of(mail));

        assertEquals(Set.of(), codes(site));
    }

    @Test
    void reportsEachBadSectionUnderItsPath()
    {
        SiteConfigurationResource site = new SiteConfigurationResource();
        site.setName(" \t ");
        site.setIncludedTargets(targets());
        site.setExcludedTargets(targets("10.0.0.300"));

        SSHResource ssh = new SSHResource("ssh");
        ssh.setName("root");
        ssh.setPermissionElevationType("SUDO");
        ssh.setPortRestriction(22);
        SSHPublicKeyResource key = new SSHPublicKeyResource("ssh-key");
        key.setName("key");
        key.setPermissionElevationType("PBRUN");
        List<TargetCredentialsResource> credentials = List.of(ssh, key);
        site.setCredentials(credentials);

        SMTPAlertResource mail = new SMTPAlertResource();
        mail.setName("mail");
        mail.setRecipients(Set.of("soc@example.com", "nobody"));
        SNMPAlertResource trap = new SNMPAlertResource();
        trap.setName("trap");
        List<AlertResource> alerts = List.of(mail, trap);
        site.setAlerts(alerts);

        WebFormAuthResource form = new WebFormAuthResource();
        form.setName("portal");
        form.setBaseURL("https://portal.example.com");
        form.setSoft403Pattern("denied");
        List<WebAuthResource> web = List.of(form);
        site.setWebCredentials(web);

        Set<String> codes = codes(site);
        assertEquals(new TreeSet<>(List.of(
            "name site-config.site-name.empty",
            "includedTargets site-config.included-targets.empty",
            "excludedTargets scan-target.errorcode.excludedTargets.invalid",
            "credentials[0].hostRestriction site-config-credentials.errorcode.host_restriction_not_specified",
            "credentials[0].permissionElevationUser site-config-credentials.errorcode.permission_elevation_user_not_specified",
            "credentials[1].userName site-config-credentials.errorcode.user_name_not_specified",
            "credentials[1].pemPrivateKey site-config-credentials.errorcode.pem_format_private_key_not_specified",
            "alerts[0].recipients site-config-alert.smpt.recipient.invalid",
            "alerts[1].server site-config-alert.server.empty",
            "alerts[1].community site-config-alert.snmp.community.empty",
            "webCredentials[0].loginURL site-config-web-credentials.errorcode.loginURL.empty",
            "webCredentials[0].loginURL site-config-web-credentials.errorcode.form.empty")), codes);
        assertFalse(codes.contains("credentials[1].permissionElevationUser "
            + "site-config-credentials.errorcode.permission_elevation_user_not_specified"));
    }
}
