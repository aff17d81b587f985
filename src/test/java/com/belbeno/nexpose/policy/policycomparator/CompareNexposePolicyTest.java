package com.belbeno.nexpose.policy.policycomparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nexpose.command.PluginHost;
import com.mcafee.epo.policy.comparison.exception.PolicyComparisonException;
import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.policy.model.PolicySettings;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's side-by-side comparison of two of the extension's policies, a row a setting.
 */
class CompareNexposePolicyTest {

    private final CompareNexposePolicy m_comparator = new CompareNexposePolicy();

    @BeforeEach
    void setUp() throws Exception {
        m_comparator.setResource(PluginHost.messages());
    }

    @Test
    void comparesNumbersAsNumbersDatesAsDatesAndTheRestAsText() throws Exception {
        PolicySettings working = settings("InstallAlways", "https://downloads.example/agent-x64.msi", "007", "01/02/2026");
        PolicySettings baseline = settings("InstallOnce", "https://downloads.example/agent-x64.msi", "7", "1/2/2026");
        assertEquals(Set.of("[General]", "  DIFF Installation type: InstallAlways | InstallOnce",
            "  same Agent installer URL (64-bit): https://downloads.example/agent-x64.msi | https://downloads.example/agent-x64.msi",
            "  same Number: 007 | 7", "  same Date (dd/MM/yyyy): 01/02/2026 | 1/2/2026"), compare(List.of(working), baseline));
    }

    @Test
    void takesTheFirstNonBlankValueAndMarksUnreadableOrOneSidedValuesDifferent() throws Exception {
        PolicySettings blank = settings("", " ", "", "");
        PolicySettings working = settings("InstallOnce", "https://downloads.example/agent-x64.msi", "seven", "2026-02-01");
        PolicySettings baseline = settings("InstallOnce", null, "7", "1/2/2026");
        assertEquals(Set.of("[General]", "  same Installation type: InstallOnce | InstallOnce",
            "  DIFF Agent installer URL (64-bit): https://downloads.example/agent-x64.msi | null",
            "  DIFF Number: seven | 7", "  DIFF Date (dd/MM/yyyy): 2026-02-01 | 1/2/2026"), compare(List.of(blank, working), baseline));
    }

    @Test
    void refusesAMissingPolicy() {
        PolicyObject working = new PolicyObject("working", List.of(settings("InstallOnce", null, null, null)));
        assertThrows(PolicyComparisonException.class, () -> m_comparator.comparePolicies(working, null));
        assertThrows(PolicyComparisonException.class, () -> m_comparator.comparePolicies(null, working));
    }

    private Set<String> compare(List<PolicySettings> working, PolicySettings baseline) throws Exception {
        return Set.of(m_comparator.comparePolicies(new PolicyObject("working", working), new PolicyObject("baseline", List.of(baseline))).toString()
            .split(System.lineSeparator()));
    }

    private static PolicySettings settings(String installType, String urlMsi64, String integerBox, String textBox) {
        PolicySettings settings = new PolicySettings(1);
        settings.addSetting("General", "nexposeAgentInstallType", installType);
        settings.addSetting("General", "nexposeAgentUrlMsi64", urlMsi64);
        settings.addSetting("General", "nexposeIntegerBox", integerBox);
        settings.addSetting("General", "nexposeTextBox", textBox);
        return settings;
    }
}
