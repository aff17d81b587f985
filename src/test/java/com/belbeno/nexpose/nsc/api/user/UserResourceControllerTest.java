package com.belbeno.nexpose.nsc.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.spring.hateoas.resource.ReferencesResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactoryTest;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * GET /api/3/users/{id}/asset_groups: the asset groups that the user may see, in a schema of the test's own (silo
 * "user_groups_test") made from the shipped schema scripts and read through the shipped users.xml and asset-groups.xml.
 */
class UserResourceControllerTest
{
	@AfterEach
	void leaveTheRequest()
	{
		RequestContextHolder.resetRequestAttributes();
	}

	private static void set(Object target, String field, Object value) throws Exception
	{
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/**
	 * A user given one of two groups lists that one, with its link; a user given none lists none.
	 */
	@Test
	void listsTheAssetGroupsThatTheUserSees() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("nxsilo_user_groups_test"))
		{
			schema.execute("INSERT INTO silos (silo_id, silo_name) VALUES ('user_groups_test', 'groups');"
				+ "INSERT INTO users (user_id, login_name) VALUES (2, 'carol'), (3, 'dave');"
				+ "INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (2, 'user_groups_test', 5), (3, 'user_groups_test', 5);"
				+ "INSERT INTO asset_groups (group_id, group_name) VALUES (1, 'servers'), (2, 'desktops');"
				+ "INSERT INTO user_silo_object_access (user_id, silo_id, object_type, object_id) VALUES (2, 'user_groups_test', 'group', 2)");
			UserResourceController controller = new UserResourceController(URLVersionLinkBuilderFactoryTest.linkBuilderFactory());
			UserService users = new UserService();
			users.setUserRepository(new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"))
				.setSiloIDProvider(() -> new SiloID("user_groups_test")));
			set(controller, "m_userService", users);
			set(controller, "m_assetGroupRepository",
				new AssetGroupRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("asset-groups.xml")));

			ReferencesResource<AssetGroupID> groups = controller.getUserAssetGroups(new UserID(2));
			assertEquals(List.of(new AssetGroupID(2)), groups.getReferencedIDs());
			assertEquals("https://console:3780/api/3/asset_groups/2", groups.getLinks().get(1).getHref());
			assertEquals(List.of(), controller.getUserAssetGroups(new UserID(3)).getReferencedIDs());
		}
	}
}
