package com.belbeno.nexpose.assetgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroup;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.user.RequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assetgroups.services.AssetGroupServiceException;
import com.belbeno.nexpose.assetgroups.services.IAssetCollectionEvent;
import com.belbeno.nexpose.tags.TagService;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.vulnexception.VulnerabilityExceptionService;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Static and dynamic asset groups made and removed by the asset group service through the shipped asset-groups.xml,
 * assets.xml and users.xml, in a schema of the test's own (silo "groups_test") made from the shipped schema scripts.
 */
class AssetGroupServiceTest
{
	private ScratchSchema m_schema;
	private ExecutorService m_executor;
	private AssetGroupService m_groups;
	private final List<IAssetCollectionEvent> m_events = new ArrayList<>();

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("nxsilo_groups_test");
		m_schema.execute("INSERT INTO silos (silo_id, silo_name) VALUES ('groups_test', 'groups');"
			+ "INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE); INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (1, 'groups_test', 1);"
			+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office'); INSERT INTO assets (asset_id, ip_address) VALUES (7, '10.0.0.5'), (8, '10.0.0.10');"
			+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (2, 8)");
		m_executor = Executors.newSingleThreadExecutor();
		m_groups = new AssetGroupService();
		m_groups.setAssetGroupRepository(new AssetGroupRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-groups.xml")));
		m_groups.setAssetRepository(new AssetRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("assets.xml")));
		m_groups.setUserPrivilegeRepository(new UserPrivilegeRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml")));
		m_groups.setRequestUserProvider(() -> new User(1));
		m_groups.setSiloIDProvider(() -> new SiloID("groups_test"));
		m_groups.setTaskExecutor(m_executor);
		m_groups.setEventBus(new EventBus());
		m_groups.setAssetGroupListener((IAssetGroupListener) Proxy.newProxyInstance(IAssetGroupListener.class.getClassLoader(),
			new Class<?>[] { IAssetGroupListener.class }, (proxy, method, args) -> null));
		m_groups.setAssetGroupUpdateManager(new AssetGroupUpdateManager()
		{
			@Override
			public void addAssetGroupEvent(IAssetCollectionEvent event)
			{
				m_events.add(event);
			}
		});
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_executor.shutdown();
		m_schema.close();
	}

	private static SearchCriteria criteria(String field, String operator, String values)
	{
		return new SearchCriteria("{\"operator\":\"AND\",\"criteria\":[{\"metadata\":{\"fieldName\":\"" + field + "\"},"
			+ "\"operator\":\"" + operator + "\",\"values\":[" + values + "]}]}");
	}

	/**
	 * A static group holds the assets that it is given; a second group of the same name is refused.
	 */
	@Test
	void staticGroups() throws Exception
	{
		AssetGroup group = new AssetGroup("servers", null);
		group.addAsset(new AssetID(8L));
		AssetGroupID id = m_groups.createAssetGroup(group);

		assertEquals(List.of(new AssetID(8L)), m_groups.getAssets(id));
		assertEquals(1, m_events.size());
		AssetGroupServiceException duplicate = assertThrows(AssetGroupServiceException.class,
			() -> m_groups.createAssetGroup(new AssetGroup("servers", null)));
		assertEquals(AssetGroupServiceException.ErrorCode.DUPLICATE_ASSET_GROUP_NAME, duplicate.getErrorCode());
	}

	/**
	 * A static group made from search criteria holds the assets that they match then: an address range takes the
	 * addresses in it by their numbers (10.0.0.10 is not between 10.0.0.1 and 10.0.0.9).
	 */
	@Test
	void staticGroupFromAddressRange() throws Exception
	{
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("low addresses", null), criteria("IP_RANGE", "IN_RANGE", "\"10.0.0.1\",\"10.0.0.9\""));

		assertEquals(List.of(new AssetID(7L)), m_groups.getAssets(id));
	}

	/**
	 * A dynamic group keeps its search criteria and holds the assets that they match.
	 */
	@Test
	void dynamicGroup() throws Exception
	{
		SearchCriteria inSiteLab = criteria("SITE_NAME", "IN", "\"lab\"");
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("lab assets", inSiteLab));

		assertEquals(List.of(new AssetID(7L)), m_groups.getAssets(id));
		assertEquals(inSiteLab, m_groups.getAssetGroup(id, false).getSearchCriteria());
	}

	/**
	 * A dynamic group renamed as PUT /asset_groups/{id} gives it, with its criteria as they were, keeps its criteria.
	 */
	@Test
	void renamedDynamicGroupKeepsItsCriteria() throws Exception
	{
		SearchCriteria inSiteLab = criteria("SITE_NAME", "IN", "\"lab\"");
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("lab assets", inSiteLab));
		updatableGroup(id);

		assertTrue(m_groups.updateAssetGroup(new IdentifiableAssetGroup(id, new AssetGroup("lab", criteria("SITE_NAME", "IN", "\"lab\"")))));
		assertEquals(inSiteLab, m_groups.getAssetGroup(id, false).getSearchCriteria());
	}

	/**
	 * The daily job re-saves a dynamic group in a task of the console's own, with no user authenticated: it runs
	 * as the system user, who sees and may update every group.
	 */
	@Test
	void dynamicGroupResavedAsTheSystemUser() throws Throwable
	{
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("lab assets", criteria("SITE_NAME", "IN", "\"lab\"")));
		m_groups.setRequestUserProvider(new RequestUserProvider());

		String name = new AdminSiloTask<>("recalculate-membership", new SiloID("groups_test"), () -> {
			m_groups.updateAssetGroup(m_groups.getAssetGroup(id, true), AssetGroup.ChangeType.RECALCULATE_MEMBERSHIP.getChangeType());
			return m_groups.getAssetGroup(id, true).getGroupName();
		}).runSynchronously();

		assertEquals("lab assets", name);
	}

	/**
	 * A removed group takes its exceptions with it: they are marked deleted and taken off the group's assets.
	 */
	@Test
	void removeGroupWithItsExceptions() throws Exception
	{
		DataSource dataSource = m_schema.getDataSource();
		AssetGroupRepository groupRepository = new AssetGroupRepository().setDataSource(dataSource).setQueries(m_schema.queries("asset-groups.xml"));
		m_groups.setTagRepository(new TagRepository().setDataSource(dataSource).setQueries(m_schema.queries("tags.xml")));
		m_groups.setReportRepository(new ReportRepository().setDataSource(dataSource).setQueries(m_schema.queries("reports.xml")));
		m_groups.setVulnerabilityExceptionService(new VulnerabilityExceptionService().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml"))
			.setVulnerabilityExceptionRepository(new VulnerabilityExceptionRepository().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml")))
			.setVulnerabilityExceptionWriter(new VulnerabilityExceptionWriter().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml")))
			.setAssetGroupRepository(groupRepository).setEventBus(new EventBus()));
		AssetGroup group = new AssetGroup("servers", null);
		group.addAsset(new AssetID(8L));
		AssetGroupID id = m_groups.createAssetGroup(group);
		m_schema.execute("INSERT INTO vuln_exceptions (exception_id, vuln_id, scope, reason, state, group_id) VALUES (1, 'ssh-weak', 'G', 'R', 'A', " + id.getID() + ");"
			+ "INSERT INTO applied_vuln_exceptions (exception_id, asset_id, vulnerability_id) VALUES (1, 8, 'ssh-weak')");

		m_groups.removeAssetGroup(id);

		assertEquals(List.of(), m_schema.column("SELECT group_id FROM asset_groups"));
		assertEquals(List.of("D"), m_schema.column("SELECT state FROM vuln_exceptions"));
		assertEquals(List.of(), m_schema.column("SELECT asset_id FROM applied_vuln_exceptions"));
	}

	/**
	 * A group that a user sees with every other group (its custom role holds no group privilege) takes assets, as
	 * PUT /asset_groups/{id}/assets gives them: the users that the group is loaded with pass the check of its users.
	 * The user's asset groups list it.
	 */
	@Test
	void groupOfAnAllGroupsUserTakesAssets() throws Exception
	{
		m_schema.execute("INSERT INTO users (user_id, login_name) VALUES (2, 'bob'); INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (2, 'groups_test', 6);"
			+ "INSERT INTO user_silo_object_access (user_id, silo_id, object_type, object_id) VALUES (2, 'groups_test', 'group', -1)");
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("servers", null));
		IdentifiableAssetGroup group = updatableGroup(id);
		group.clearAssets();
		group.loadAssets(Set.of(new AssetID(7L), new AssetID(8L)));

		assertTrue(m_groups.updateAssetGroup(group));
		assertEquals(List.of(new AssetID(7L), new AssetID(8L)), m_groups.getAssets(id));
		assertEquals(id, new AssetGroupRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-groups.xml"))
			.getAssetGroupsByUserID(new UserID(2), false).get(0).getID());
	}

	/**
	 * A group is given, as PUT /asset_groups/{id}/users gives it, to users of the built-in security manager and user
	 * roles, whose seeded privileges apply to asset groups; each user's asset groups then list it.
	 */
	@Test
	void groupGivenToBuiltInRoleUsers() throws Exception
	{
		m_schema.execute("INSERT INTO users (user_id, login_name) VALUES (2, 'sam'), (3, 'uma');"
			+ "INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (2, 'groups_test', 2), (3, 'groups_test', 5)");
		AssetGroupID id = m_groups.createAssetGroup(new AssetGroup("servers", null));
		IdentifiableAssetGroup group = updatableGroup(id);
		group.clearUsers();
		group.loadUsers(Set.of(new UserID(2), new UserID(3)));

		assertTrue(m_groups.updateAssetGroup(group));
		AssetGroupRepository groups = new AssetGroupRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-groups.xml"));
		assertEquals(id, groups.getAssetGroupsByUserID(new UserID(2), false).get(0).getID());
		assertEquals(id, groups.getAssetGroupsByUserID(new UserID(3), false).get(0).getID());
	}

	/**
	 * Wires what an update of a group needs, and loads the group as the API does before it changes it.
	 */
	private IdentifiableAssetGroup updatableGroup(AssetGroupID id) throws Exception
	{
		DataSource dataSource = m_schema.getDataSource();
		m_groups.setUserRepository(new UserRepository().setDataSource(dataSource).setQueries(m_schema.queries("users.xml")).setSiloIDProvider(() -> new SiloID("groups_test")));
		m_groups.setVulnerabilityExceptionService(new VulnerabilityExceptionService().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml"))
			.setVulnerabilityExceptionRepository(new VulnerabilityExceptionRepository().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml")))
			.setEventBus(new EventBus()));
		TagService tags = new TagService();
		tags.setTagRepository(new TagRepository().setDataSource(dataSource).setQueries(m_schema.queries("tags.xml")));
		tags.setUserIDProvider(() -> new UserID(1));
		m_groups.setTagService(tags);
		return m_groups.getAssetGroup(id, true);
	}
}
