/*
 * Security groups are saved through CreateSecGroupCommand as the create page would, then found
 * again by name in the group list to get their ids. One test checks the user, permission and
 * page-size look-ups, then the create, load and delete of a group. Another test edits a saved
 * group and checks what is stored. The last two tests build definitions and groups on their
 * repositories and check, per user, whether ArchiveDefinitionCommand marks the definition
 * editable.
 */
package com.vallaza.archive.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.archive.domain.impl.SecurityGroupBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.UserBean;

/** Security groups through the console commands, and the access they give to definitions. */
public class SecurityGroupCommandTest {

	/**
	 * Id drawn once from the AM_DATA_REPOSITORY id source and used for every repository and entity
	 * fixture here.
	 */
	private static int pfv;

	@BeforeClass
	public static void setUp() throws Exception {
		EngineTestSupport.start();
		pfv = ConsoleFixture.nextId("AM_DATA_REPOSITORY");
	}

	/** Saves a group on repId for userId with one permission (element type, value), as the create page does. */
	static int createGroup(String name, int repId, int userId, int elementTypeId, String value) {
		CreateSecGroupCommand command = new CreateSecGroupCommand();
		// User 1 acts as the one saving the group; userId only becomes the group's single member.
		command.setUserId(1);
		SecurityGroupBean group = new SecurityGroupBean();
		group.setName(name);
		group.setDescription(name + " desc");
		group.setRepId(repId);
		group.setEnableFlag("on");
		UserBean user = new UserBean();
		user.setUserId(userId);
		user.setEnabledFlag("on");
		// The member's start date is yesterday in dd-MMM-yyyy form.
		user.setStartDateActive(new SimpleDateFormat("dd-MMM-yyyy").format(new Date(System.currentTimeMillis() - 86400000L)));
		group.setLstUserBean(Collections.singletonList(user));
		// A null value saves the group with no permission at all, as the destination group in the
		// read-only test does.
		if (value != null) {
			PermissionsBean permission = new PermissionsBean();
			permission.setSecElmntTypeId(elementTypeId);
			permission.setReturnValue(value);
			permission.setDisplayValue("shown " + value);
			permission.setEnableFlag("on");
			group.setLstPermissionsBean(Collections.singletonList(permission));
		}
		command.setSecGrpBean(group);
		// The name must still be free before saving; a taken name fails the assertion.
		assertTrue(command.validateSecGrpName(name));
		command.saveSecurityGrp(command);
		// The group id is not returned by the save, so it is found by matching the name in the
		// full list.
		for (SecurityGroupBean listed : command.getSecurityGrpList()) {
			if (name.equals(listed.getName())) {
				return listed.getId();
			}
		}
		throw new AssertionError("group not listed: " + name);
	}

	@Test
	public void securityGroupIsCreatedListedAndDeleted() throws Exception {
		String userName = ConsoleFixture.unique("SECUSER");
		int userId = ConsoleFixture.user(userName);
		int repId = ConsoleFixture.repository(ConsoleFixture.unique("SECREP"), 1, pfv);
		String name = ConsoleFixture.unique("SECGRP");

		List<String> users = new ArrayList<String>();
		for (UserBean user : new AddUsersPopUpCommand().getUserList()) {
			users.add(user.getFullName());
		}
		assertTrue(users.contains(userName));
		List<String> scopes = new ArrayList<String>();
		for (Object permission : new PermissionsPopUpCommand().getPermissions(repId)) {
			scopes.add(((PermissionsBean) permission).getScope());
		}
		assertTrue(scopes.toString(), scopes.contains("Entity"));
		List<String> pageSizes = new ArrayList<String>();
		for (LookupBean pageSize : new ViewSecurityGroupListCommand().getAMLookups()) {
			pageSizes.add(pageSize.getReportTypeCode() + "=" + pageSize.getReportMeaning());
		}
		// The page-size look-up holds four entries whose code and meaning are equal: 10, 25, 50
		// and 100.
		assertEquals("[10=10, 25=25, 50=50, 100=100]", pageSizes.toString());

		// The test expects element type 2 to come back with scope "Entity".
		int groupId = createGroup(name, repId, userId, 2, "42");
		CreateSecGroupCommand command = new CreateSecGroupCommand();
		// Once the group is saved, the same name no longer validates.
		assertFalse(command.validateSecGrpName(name));
		SecurityGroupBean loaded = command.getSecurityGrpBeanForId(groupId);
		assertEquals(repId, loaded.getRepId());
		assertEquals(userName, command.getUserBeanListForSecurityGrp(groupId).get(0).getUserName());
		PermissionsBean permission = command.getPermissionsListForSecGrp(groupId).get(0);
		assertEquals("42", permission.getReturnValue());
		assertEquals("Entity", permission.getScope());
		assertEquals("on", permission.getEnableFlag());

		command.deleteSecurityGrp(groupId);
		// After deletion no listed group may carry the name.
		for (SecurityGroupBean listed : command.getSecurityGrpList()) {
			assertFalse(name.equals(listed.getName()));
		}
	}

	@Test
	public void editedNameAndDescriptionAreSaved() throws Exception {
		int userId = ConsoleFixture.user(ConsoleFixture.unique("EDITUSER"));
		int repId = ConsoleFixture.repository(ConsoleFixture.unique("EDITREP"), 1, pfv);
		String name = ConsoleFixture.unique("EDITGRP");
		int groupId = createGroup(name, repId, userId, 2, "42");
		CreateSecGroupCommand command = new CreateSecGroupCommand();
		command.setUserId(1);
		// the edit page posts the edited values as on create, and the stored ones in the new* fields
		SecurityGroupBean group = command.getSecurityGrpBeanForId(groupId);
		// The id is set on the bean passed to the update.
		group.setId(groupId);
		group.setNewName(group.getName());
		group.setNewDesc(group.getDescription());
		group.setNewEnableFlag(group.getEnableFlag());
		group.setName(name + "_NEW");
		group.setDescription("edited desc");
		// The current members are reloaded onto the bean, and the group still has exactly one
		// member after the update.
		group.setLstUserBean(command.getUserBeanListForSecurityGrp(groupId));
		command.setSecGrpBean(group);

		command.updateSecurityGrp(command);

		SecurityGroupBean saved = command.getSecurityGrpBeanForId(groupId);
		assertEquals(name + "_NEW", saved.getName());
		assertEquals("edited desc", saved.getDescription());
		assertEquals("on", saved.getEnableFlag());
		assertEquals(1, command.getUserBeanListForSecurityGrp(groupId).size());
	}

	/**
	 * Stores a definition with process 1, one entity with an empty parameter list and creator user
	 * 1, through the console command.
	 */
	private static void insertDefinition(String defnName, int src, int dest, int entityId) throws Exception {
		ArchiveDefinitionBean defn = new ArchiveDefinitionBean();
		defn.setArcDefName(defnName);
		defn.setSelectedProcessId(1);
		defn.setSelectedSrcRepId(src);
		defn.setSelectedDestRepId(dest);
		defn.setUserId(1);
		EntityBean entity = new EntityBean();
		entity.setEntityId(entityId);
		entity.setEntityParams(new ArrayList());
		defn.setEntitiesList(Collections.singletonList(entity));
		new ArchiveDefinitionCommand().insertArcDefnDetails(defn, false);
	}

	/**
	 * Returns null when the definition is not in the list loaded for userId, otherwise its
	 * editable flag.
	 */
	private static Boolean editable(String defnName, int userId) {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		command.setUserId(userId);
		for (ArchiveDefinitionBean defn : command.getArchiveDefListFromDb()) {
			if (defnName.equals(defn.getArcDefName())) {
				return defn.isEditableByUser();
			}
		}
		return null;
	}

	@Test
	public void definitionStaysReadOnlyWhenItsSourceGroupMissesItsEntityAndTheDestinationSetsNoPermission() throws Exception {
		int src = ConsoleFixture.repository(ConsoleFixture.unique("RDSRC"), 1, pfv);
		int dest = ConsoleFixture.repository(ConsoleFixture.unique("RDDST"), 1, pfv);
		int entityId = ConsoleFixture.entity(ConsoleFixture.unique("RDENT"), pfv, 0);
		String defnName = ConsoleFixture.unique("RDDEFN");
		insertDefinition(defnName, src, dest, entityId);

		int other = ConsoleFixture.user(ConsoleFixture.unique("RDOTHER"));
		// The source group's permission names a different entity id, so it does not cover the
		// definition's entity.
		createGroup(ConsoleFixture.unique("RDGRPSRC"), src, other, 2, String.valueOf(entityId + 1));
		// The destination group carries no permission at all.
		createGroup(ConsoleFixture.unique("RDGRPDST"), dest, other, 2, null);

		assertEquals(Boolean.FALSE, editable(defnName, other));
	}

	@Test
	public void definitionIsEditableOnlyThroughAGroupOnItsSourceThatCoversItsEntity() throws Exception {
		int src = ConsoleFixture.repository(ConsoleFixture.unique("EDSRC"), 1, pfv);
		int dest = ConsoleFixture.repository(ConsoleFixture.unique("EDDST"), 2, pfv);
		int entityId = ConsoleFixture.entity(ConsoleFixture.unique("EDENT"), pfv, 0);
		String defnName = ConsoleFixture.unique("EDDEFN");
		insertDefinition(defnName, src, dest, entityId);

		int outsider = ConsoleFixture.user(ConsoleFixture.unique("OUT"));
		int member = ConsoleFixture.user(ConsoleFixture.unique("IN"));
		int other = ConsoleFixture.user(ConsoleFixture.unique("OTHER"));
		createGroup(ConsoleFixture.unique("GRPIN"), src, member, 2, String.valueOf(entityId));
		createGroup(ConsoleFixture.unique("GRPOTHER"), src, other, 2, String.valueOf(entityId + 1));

		// No group at all: not editable.
		assertEquals(Boolean.FALSE, editable(defnName, outsider));
		// A group on the source whose permission names the definition's entity makes it editable.
		assertEquals(Boolean.TRUE, editable(defnName, member));
		// A group on the source that names another entity does not.
		assertEquals(Boolean.FALSE, editable(defnName, other));
		// User 0 still gets the definition listed with an editable flag.
		assertNotNull(editable(defnName, 0));
		// An unknown definition name is not listed, so the helper returns null.
		assertNull(editable(defnName + "X", 0));
	}
}
