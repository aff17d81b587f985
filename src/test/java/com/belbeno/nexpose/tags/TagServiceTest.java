package com.belbeno.nexpose.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.system.user.RequestUserIDProvider;
import com.belbeno.nexpose.nsc.controller.BulkAssetTagDTO;
import com.belbeno.nexpose.nsc.controller.BulkController;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tags made and put on assets by the tag service, through the shipped tags.xml and users.xml, in a schema of the
 * test's own made from the shipped schema scripts.
 */
class TagServiceTest
{
	private ScratchSchema m_schema;
	private ExecutorService m_executor;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("tag_service_test");
		m_schema.execute("INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE); INSERT INTO assets (asset_id) VALUES (7), (8);"
			+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'); INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (1, 8)");
		m_executor = Executors.newSingleThreadExecutor();
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_executor.shutdown();
		m_schema.close();
	}

	private TagService tagService() throws Exception
	{
		TagService tags = new TagService();
		tags.setTagRepository(new TagRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("tags.xml"))
			.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID).setUserIDProvider(() -> new UserID(1)));
		tags.setUserPrivilegeRepository(new UserPrivilegeRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml")));
		tags.setUserRepository(new UserRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml"))
			.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID));
		tags.setUserIDProvider(() -> new UserID(1));
		tags.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);
		tags.setTaskExecutor(m_executor);
		tags.setEventBus(new EventBus());
		tags.setTagListener((ITagListener) Proxy.newProxyInstance(ITagListener.class.getClassLoader(), new Class<?>[] { ITagListener.class },
			(proxy, method, args) -> null));
		return tags;
	}

	/**
	 * A new custom tag goes on the assets that it is given and is read back through them; putting it on an asset
	 * that has it already is refused.
	 */
	@Test
	void createTagAndTagAssets() throws Exception
	{
		TagService tags = tagService();
		IdentifiableTag tag = tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		tags.addTagToAssets(tag, List.of(new AssetID(7L)));

		assertEquals(Collections.singleton(new AssetID(7L)), tags.getAssets(tag.getID()));
		assertEquals(List.of("web servers"), tags.getTags(new AssetID(7L)).stream().map(IdentifiableTag::getName).collect(Collectors.toList()));
		assertEquals(tag.getID(), tags.getTagByNameAndType("web servers", "CUSTOM").getID());
		TagServiceException twice = assertThrows(TagServiceException.class, () -> tags.addTagToAssets(tag, List.of(new AssetID(7L), new AssetID(8L))));
		assertEquals(TagServiceException.ErrorCode.OBJECT_TAGGED_TWICE, twice.getErrorCode());
	}

	/**
	 * The bulk tag requests: PATCH adds the tag to the selected assets that lack it; PUT makes the selection the
	 * tag's directly tagged assets.
	 */
	@Test
	void bulkTagAssets() throws Exception
	{
		TagService tags = tagService();
		BulkController bulk = new BulkController();
		bulk.setTagService(tags);
		IdentifiableTag tag = tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		tags.addTagToAssets(tag, List.of(new AssetID(7L)));

		assertEquals(1, bulk.appendToTag(bulkTag(tag.getID(), 7L, 8L)));
		assertEquals(Set.of(new AssetID(7L), new AssetID(8L)), tags.getAssets(tag.getID()));
		assertEquals(0, bulk.overrideTag(bulkTag(tag.getID(), 8L)));
		assertEquals(Set.of(new AssetID(8L)), tags.getAssets(tag.getID()));
	}

	/**
	 * A PUT of several tags keeps a selected asset on each tag that it is directly tagged with.
	 */
	@Test
	void bulkReplaceSeveralTags() throws Exception
	{
		TagService tags = tagService();
		BulkController bulk = new BulkController();
		bulk.setTagService(tags);
		IdentifiableTag web = tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		IdentifiableTag mail = tags.createTag(new Tag("mail servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		tags.addTagToAssets(web, List.of(new AssetID(7L)));
		tags.addTagToAssets(mail, List.of(new AssetID(7L)));

		assertEquals(2, bulk.overrideTag(bulkTag(Set.of(web.getID(), mail.getID()), 7L, 8L)));
		assertEquals(Set.of(new AssetID(7L), new AssetID(8L)), tags.getAssets(web.getID()));
		assertEquals(Set.of(new AssetID(7L), new AssetID(8L)), tags.getAssets(mail.getID()));
	}

	/**
	 * A PATCH of several tags puts each on every selected asset, also on one that another of the tags is on already.
	 */
	@Test
	void bulkAppendSeveralTags() throws Exception
	{
		TagService tags = tagService();
		BulkController bulk = new BulkController();
		bulk.setTagService(tags);
		IdentifiableTag web = tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		IdentifiableTag mail = tags.createTag(new Tag("mail servers", "CUSTOM", null, "T", new UserID(1), new Date()));
		tags.addTagToAssets(web, List.of(new AssetID(7L)));
		tags.addTagToAssets(mail, List.of(new AssetID(8L)));

		assertEquals(2, bulk.appendToTag(bulkTag(Set.of(web.getID(), mail.getID()), 7L, 8L)));
		assertEquals(Set.of(new AssetID(7L), new AssetID(8L)), tags.getAssets(web.getID()));
		assertEquals(Set.of(new AssetID(7L), new AssetID(8L)), tags.getAssets(mail.getID()));
	}

	private static BulkAssetTagDTO bulkTag(TagID tagID, Long... assetIDs)
	{
		return bulkTag(Set.of(tagID), assetIDs);
	}

	private static BulkAssetTagDTO bulkTag(Set<TagID> tagIDs, Long... assetIDs)
	{
		BulkAssetTagDTO dto = new BulkAssetTagDTO();
		dto.setTags(tagIDs);
		dto.setAssets(Arrays.stream(assetIDs).map(AssetID::new).collect(Collectors.toSet()));
		return dto;
	}

	/**
	 * A tag's search criteria are kept with it, and the tag is found among those that have criteria.
	 */
	@Test
	void tagSearchCriteria() throws Exception
	{
		TagService tags = tagService();
		SearchCriteria criteria = new SearchCriteria("{\"operator\":\"AND\",\"criteria\":[{\"metadata\":{\"fieldName\":\"OS\"},"
			+ "\"operator\":\"CONTAINS\",\"values\":[\"Linux\"]}]}");
		IdentifiableTag tag = tags.setTagSearchCriteria(List.of(new Tag("linux", "CUSTOM", null, "T", new UserID(1), new Date())), criteria).get(0);

		assertEquals(criteria, tags.getTag(tag.getID()).getSearchCriteria());
		assertEquals(List.of(tag.getID()), tags.getTagIDsWithSearchCriteria());
	}

	/**
	 * The tag listing's summary counts the tagged assets of every tag type, 0 where none has a tag of it.
	 */
	@Test
	void tagTypesSummary() throws Exception
	{
		TagService tags = tagService();
		tags.addTagToAssets(tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date())), List.of(new AssetID(7L)));

		Map<String, Pair<Integer, BigDecimal>> summary = tags.getTagTypesSummary();
		assertEquals(1, summary.get("CUSTOM").getA());
		assertEquals(0, summary.get("LOCATION").getA());
	}

	/**
	 * On a console whose default locale writes decimals with a comma, the summary reads back the risk scores that the
	 * tag statistics update stored.
	 */
	@Test
	void tagTypesSummaryUnderACommaDecimalLocale() throws Exception
	{
		TagService tags = tagService();
		tags.setTagAssessmentRepository((TagAssessmentRepository) new TagAssessmentRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("silo-data.xml")).setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID).setUserIDProvider(() -> new UserID(1)));
		tags.addTagToAssets(tags.createTag(new Tag("web servers", "CUSTOM", null, "T", new UserID(1), new Date())), List.of(new AssetID(7L)));
		m_schema.execute("INSERT INTO asset_synopsis (asset_id, riskscore) VALUES (7, 12.5)");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			tags.updateTagUserStats(new UserID(1));
			assertEquals(new BigDecimal("12.5"), tags.getTagTypesSummary().get("CUSTOM").getB());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	/**
	 * A task of the console's own, which runs as the system user with no user authenticated (the dynamic tag
	 * refresh), reads a built-in tag.
	 */
	@Test
	void systemTaskReadsBuiltInTag() throws Throwable
	{
		TagService tags = tagService();
		tags.setUserIDProvider(new RequestUserIDProvider());
		IdentifiableTag high = tags.getTagByNameAndType("High", "CRITICALITY");

		assertEquals("High", new AdminSiloTask<>("refresh-tag", SiloID.DEFAULT_SILO_ID, () -> tags.getTag(high.getID()).getName()).runSynchronously());
	}
}
