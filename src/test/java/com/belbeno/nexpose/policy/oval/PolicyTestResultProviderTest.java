package com.belbeno.nexpose.policy.oval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.lang.Pair;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.domain.policy.arf.AssetARFFile;
import com.belbeno.nex.domain.policy.oval.OvalAsset;
import com.belbeno.nex.domain.policy.oval.OvalRule;
import com.belbeno.nex.domain.policy.oval.OvalTestResult;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.policy.PolicyRepository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OVAL results of each asset of a policy, read from the assets' ARF files.
 */
class PolicyTestResultProviderTest {

    private static final String DEFINITIONS = "<oval_definitions><tests><ind-def:textfilecontent54_test id='t1' version='1' check='all'"
        + " check_existence='at_least_one_exists'><ind-def:object object_ref='o1'/><ind-def:state state_ref='s1'/></ind-def:textfilecontent54_test></tests>"
        + "<objects><ind-def:textfilecontent54_object id='o1' version='1'><ind-def:path>/etc</ind-def:path></ind-def:textfilecontent54_object></objects>"
        + "<states><ind-def:textfilecontent54_state id='s1' version='1'><ind-def:subexpression var_ref='v1'/><ind-def:instance var_ref='v2'/>"
        + "</ind-def:textfilecontent54_state></states></oval_definitions>";

    @TempDir
    Path m_directory;

    private File write(String xml) throws IOException {
        return Files.write(Files.createTempFile(m_directory, "oval", ".xml"), xml.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private AssetARFFile arf(long assetID) {
        AssetARFFile arf = new AssetARFFile();
        arf.setAssetID(assetID);
        return arf;
    }

    @Test
    void givesEachAssetTheResultsAndItemsOfItsOwnARFFile() throws Exception {
        PolicyFileSystem fileSystem = new PolicyFileSystem(m_directory.resolve("policy").toFile()) {
            @Override
            public List<File> getPolicyBenchmarkOVALDefinitionsFiles(PolicyBenchmarkID benchmarkID) {
                try {
                    return Collections.singletonList(write(DEFINITIONS));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        ARFFileRepository arfFiles = new ARFFileRepository() {
            @Override
            public boolean isComponentResultFile(ARFFile arfFile) {
                return false;
            }

            @Override
            public File getSystemDataAsTempFile(ARFFile arfFile) throws IOException {
                return write("<sc><system_data><ind-sc:textfilecontent_item id='1'><ind-sc:path>/etc</ind-sc:path>"
                    + "<ind-sc:subexpression>found" + ((AssetARFFile) arfFile).getAssetID() + "</ind-sc:subexpression></ind-sc:textfilecontent_item></system_data></sc>");
            }

            @Override
            public File getTestResultsDataAsTempFile(ARFFile arfFile) throws IOException {
                long assetID = ((AssetARFFile) arfFile).getAssetID();
                return write("<res><oval-res:tested_variable variable_id='v1'>a" + assetID + "</oval-res:tested_variable>"
                    + "<oval-res:tested_variable variable_id='v2'>b" + assetID + "</oval-res:tested_variable>"
                    + "<oval-res:test test_id='t1' result='" + (assetID == 1 ? "true" : "false") + "'><oval-res:tested_item item_id='1'/></oval-res:test></res>");
            }

            @Override
            public File getCollectedObjectsDataAsTempFile(ARFFile arfFile) throws IOException {
                return write("<sc><collected_objects><oval-sc:object id='o1' flag='complete'/></collected_objects></sc>");
            }

            @Override
            public File getDefinitionResultsDataAsTempFile(ARFFile arfFile) throws IOException {
                return write("<res><oval-res:definition definition_id='d1'><oval-res:criteria><oval-res:criterion test_ref='t1'/>"
                    + "</oval-res:criteria></oval-res:definition></res>");
            }
        };
        PolicyRepository policies = new PolicyRepository() {
            @Override
            public Map<Long, OvalAsset> getAssetRuleResultsForPolicy(PolicyID policyID) {
                Map<Long, OvalAsset> assets = new HashMap<>();
                for (long assetID = 1; assetID <= 2; assetID++) {
                    OvalAsset asset = new OvalAsset().setAssetID(assetID);
                    asset.addRule(new OvalRule().setRuleID(10L));
                    assets.put(assetID, asset);
                }
                return assets;
            }

            @Override
            public Map<Long, Set<String>> getPolicyRuleChecksByPolicy(PolicyID policyID) {
                return Collections.singletonMap(10L, Collections.singleton("d1"));
            }
        };
        PolicyTestResultProvider provider = new PolicyTestResultProvider();
        provider.setPolicyFileSystem(fileSystem);
        provider.setArfFileRepository(arfFiles);
        provider.setPolicyRepository(policies);

        Map<Long, OvalTestResult> tests = new HashMap<>();
        for (OvalAsset asset : provider.getPolicyTestResults(new PolicyID(new PolicyBenchmarkID("b", "1", null), "p"),
            Arrays.asList(arf(1), arf(2)), Collections.emptyMap(), new ContextLogHandler())) {
            tests.put(asset.getAssetID(), asset.getRules().get(10L).getTests().iterator().next());
        }
        assertEquals("true", tests.get(1L).getResult());
        assertEquals("false", tests.get(2L).getResult());
        assertEquals(1, tests.get(1L).getItems().size());
        assertEquals("found1", tests.get(1L).getItems().get(0).getEntities().get("subexpression"));
        Map<String, Pair<String, String>> entities = tests.get(1L).getStates().get(0).getEntities();
        assertEquals("a1", entities.get("subexpression").getA());
        assertEquals("b1", entities.get("instance").getA());
    }
}
