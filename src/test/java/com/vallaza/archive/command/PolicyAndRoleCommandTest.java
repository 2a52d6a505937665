/*
 * Covers roles, retention policies and their links to entities and archived partitions through the
 * console commands. The commands are stateful: a loading call such as getRoles,
 * getArchivePolicyListByName, getPolicyInfo or getRoleCount fills a list or count inside the
 * command. A getter then reads that list or count, so the loading call must come first. The
 * helpers build roles and policies through the commands and read role ids back by name. The
 * partition tests insert definitions and jobs with plain SQL, except the last, which runs a real
 * definition once through the scheduler.
 */
package com.vallaza.archive.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.ArchiveExample;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.domain.impl.AssociateRoleBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.RolesBean;

/** Retention policies, roles and their links to entities and archive partitions, through the console commands. */
public class PolicyAndRoleCommandTest {

	private static int pfv;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before the engine starts and before any RolesCommand is created; the partition test
		// expects getEnableAssignRoleToPartition to report Y.
		System.setProperty(RolesCommand.INFORMIA_ENABLE_ACCESS_LAYER, "Y");
		EngineTestSupport.start();
		pfv = ConsoleFixture.nextId("AM_DATA_REPOSITORY");
	}

	private static String day(int offsetDays) {
		// The L makes the product a long; day(30) adds 2,592,000,000 ms, which is more than the
		// int maximum of 2,147,483,647. The pattern uses the default locale, which is the same for
		// the stored value and the expected value.
		return new SimpleDateFormat("dd-MMM-yyyy").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	private static RolesBean findRole(RolesCommand command, String name) throws Exception {
		// Loads the roles into the command first; getRolesList only returns what this call filled.
		command.getRoles();
		for (RolesBean role : command.getRolesList()) {
			if (name.equals(role.getRoleName())) {
				return role;
			}
		}
		return null;
	}

	private static int role(String name) throws Exception {
		RolesCommand command = new RolesCommand();
		RolesBean role = new RolesBean();
		role.setRoleName(name);
		role.setRoleDescription(name + " desc");
		role.setStartDateActive(day(0));
		// An empty end date leaves the role open-ended.
		role.setEndDateActive("");
		command.addRole(role);
		// The id is read back by name through the listing, so the name must be unique.
		return findRole(command, name).getRoleId();
	}

	private static int policy(String name, int roleId) {
		ArchivePolicyCommand command = new ArchivePolicyCommand();
		ArchivePolicyBean policy = new ArchivePolicyBean();
		// The name is stored padded with spaces, while the policy test later finds it by the bare
		// name.
		policy.setPolicyName(" " + name + " ");
		policy.setPolicyDescription("keep");
		policy.setRetentionSchedule(7);
		policy.setRetentionScheduleType("Y");
		policy.setCreatedByAmuid(1);
		policy.setLastUpdatedByAmuid(1);
		// The returned id is set on the bean before the role link, because
		// insertRoleDetailsForPolicy reads both ids from it.
		int policyId = command.addNewArchivePolicy(policy);
		policy.setPolicyId(policyId);
		policy.setRoleId(roleId);
		command.insertRoleDetailsForPolicy(policy);
		return policyId;
	}

	@Test
	public void roleIsAddedListedAndUpdated() throws Exception {
		RolesCommand command = new RolesCommand();
		String name = ConsoleFixture.unique("ROLE");
		RolesBean role = new RolesBean();
		// Trailing spaces on the name still let findRole match the bare name afterwards.
		role.setRoleName(name + "  ");
		role.setRoleDescription("auditors");
		role.setStartDateActive(day(0));
		role.setEndDateActive(day(30));
		command.addRole(role);

		RolesBean listed = findRole(command, name);
		assertEquals("auditors", listed.getRoleDescription());
		assertEquals(day(0), listed.getStartDateActive());
		assertEquals(day(30), listed.getEndDateActive());
		RolesBean probe = new RolesBean();
		// A lower-cased, padded probe is expected to count as an existing role, so the check
		// ignores case and surrounding spaces.
		probe.setRoleName(" " + name.toLowerCase() + " ");
		assertTrue(command.isRoleExisting(probe));

		RolesBean edit = command.getRoleDetails(listed.getRoleId());
		edit.setRoleDescription("auditors, all regions");
		edit.setStartDateActive(day(0));
		edit.setEndDateActive("");
		command.updateRole(edit);
		RolesBean updated = findRole(command, name);
		assertEquals("auditors, all regions", updated.getRoleDescription());
		// The empty end date given on update reads back as null.
		assertNull(updated.getEndDateActive());
	}

	@Test
	public void retentionPolicyWithRolesIsCreatedEditedAndDeleted() throws Exception {
		String roleName = ConsoleFixture.unique("POLROLE");
		int roleId = role(roleName);
		String name = ConsoleFixture.unique("POLICY");
		int policyId = policy(name, roleId);

		ArchivePolicyCommand command = new ArchivePolicyCommand();
		// Fills the command's policy list, which the next lines read.
		command.getArchivePolicyListByName(name);
		assertEquals(1, command.getArcPolicyList().size());
		ArchivePolicyBean listed = command.getArcPolicyList().get(0);
		assertEquals(policyId, listed.getPolicyId());
		assertEquals(7, listed.getRetentionSchedule());
		assertTrue(listed.isUpdatable());

		ArchivePolicyBean byId = new ArchivePolicyBean();
		byId.setPolicyId(policyId);
		command.getArchivePolicyRoles(byId);
		assertEquals(roleName, command.getArcPolicyRolesList().get(0).getRoleName());
		command.getRoleCount(policyId);
		// getCountRole reports the count loaded by the getRoleCount call just before it.
		assertEquals(1, command.getCountRole());

		ArchivePolicyBean other = new ArchivePolicyBean();
		other.setPolicyName(name.toLowerCase());
		// With 0 as the id to skip, the lower-cased name matches the policy; passing the policy's
		// own id excludes it, so no match remains.
		assertTrue(command.isPolicyExisting(other, 0));
		assertFalse(command.isPolicyExisting(other, policyId));

		command.getPolicyInfo(policyId);
		ArchivePolicyBean edit = command.getArcPolicyList().get(0);
		edit.setRetentionSchedule(10);
		edit.setLastUpdatedByAmuid(1);
		command.updatePolicy(edit);
		edit.setRoleId(roleId);
		// Linking the same role again leaves the count at 1, so the link is not duplicated.
		command.insertRolesForPolicy(edit);
		command.getPolicyInfo(policyId);
		assertEquals(10, command.getArcPolicyList().get(0).getRetentionSchedule());
		command.getRoleCount(policyId);
		assertEquals(1, command.getCountRole());

		command.deletePolicy(policyId);
		command.getPolicyInfo(policyId);
		// After deletion, loading the policy by id leaves the list empty.
		assertTrue(command.getArcPolicyList().isEmpty());
	}

	@Test
	public void policyIsAssociatedWithAnEntityOnceForDefinitions() throws Exception {
		int entityId = ConsoleFixture.entity(ConsoleFixture.unique("POLENT"), pfv, 0);
		int policyId = policy(ConsoleFixture.unique("ASSOC"), role(ConsoleFixture.unique("R")));

		// a definition whose entity names a policy creates the association, a second save reuses it
		ArchiveDefinitionCommand definitions = new ArchiveDefinitionCommand();
		EntityBean entity = new EntityBean();
		entity.setEntityId(entityId);
		entity.setPolicyId(policyId);
		ArchiveDefinitionBean defn = new ArchiveDefinitionBean();
		defn.setEntitiesList(Collections.singletonList(entity));
		definitions.insertAssociatePolicy(defn);
		// The second save reuses the association, so exactly one is listed below.
		definitions.insertAssociatePolicy(defn);

		AssociatePolicyCommand command = new AssociatePolicyCommand();
		List<AssociatePolicyBean> onEntity = command.getPolicyDetails(entityId);
		assertEquals(1, onEntity.size());
		assertEquals(policyId, onEntity.get(0).getPolicyId());
		assertEquals(entityId, command.getEntityDetails(policyId).get(0).getEntityId());
		// Counts what the getEntityDetails call above loaded.
		assertEquals(1, command.getEntityCount());
		// The map is keyed by policy id.
		assertTrue(definitions.getPolicyName(0, entityId).containsKey(policyId));

		command.deletePolicyDetails(entityId);
		assertTrue(command.getPolicyDetails(entityId).isEmpty());
	}

	@Test
	public void roleIsAssociatedWithAnEntity() throws Exception {
		int entityId = ConsoleFixture.entity(ConsoleFixture.unique("ROLEENT"), pfv, 0);
		String roleName = ConsoleFixture.unique("ENTROLE");
		int roleId = role(roleName);
		AssociateRoleCommand command = new AssociateRoleCommand();
		AssociateRoleBean link = new AssociateRoleBean();
		link.setEntityId(entityId);
		link.setRoleId(roleId);
		link.setCreatedByAMUID(1);
		link.setLastUpdatedByAMUID(1);
		command.insertAssociateRole(link);

		List<AssociateRoleBean> assigned = command.getRolesAssigned(entityId);
		assertEquals(1, assigned.size());
		assertEquals(roleName, assigned.get(0).getRoleName());
		// This map is keyed by role id and gives the role name.
		assertEquals(roleName, new ArchiveDefinitionCommand().getRoleName(0, entityId).get(roleId));

		command.deleteRoleDetails(entityId);
		assertTrue(command.getRolesAssigned(entityId).isEmpty());
	}

	/** A job of the definition whose step names the entity in its ENTITY_ID parameter, as the job handler stores it. */
	private static int job(int defnId, String name, String status, int entityId) throws Exception {
		// Only these columns are set; the job's status comes from the caller.
		int jobId = ConsoleFixture.nextId("AM_JOBS");
		int stepId = ConsoleFixture.nextId("AM_JOB_STEPS");
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOBS (JOB_ID, JOB_NAME, DEFN_ID, STATUS_CODE) VALUES (?, ?, ?, ?)",
				jobId, name, defnId, status);
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOB_STEPS (JOB_STEP_ID, JOB_ID, PROGRAM_ID, STEP_NAME, STEP_SEQ)"
				+ " VALUES (?, ?, 1, 'Generate Candidates', 1)", stepId, jobId);
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOB_STEP_PARAMS (JOB_STEP_PARAM_ID, JOB_STEP_ID, PARAM_NAME,"
				+ " PROGRAM_PARAM_VALUE) VALUES (AM_JOB_STEP_PARAMS_S.NEXTVAL, ?, 'ENTITY_ID', ?)", stepId, String.valueOf(entityId));
		return jobId;
	}

	@Test
	public void roleIsGivenAccessToArchivedPartitions() throws Exception {
		// Reads the property set in setUp.
		assertEquals("Y", new RolesCommand().getEnableAssignRoleToPartition());
		String entityName = ConsoleFixture.unique("PARTENT");
		int entityId = ConsoleFixture.entity(entityName, pfv, 0);
		int src = ConsoleFixture.repository(ConsoleFixture.unique("PSRC"), 1, pfv);
		int dest = ConsoleFixture.repository(ConsoleFixture.unique("PDST"), 2, pfv);
		int defnId = ConsoleFixture.nextId("AM_DEFN");
		ConsoleFixture.jdbc().update("INSERT INTO AM_DEFN (DEFN_ID, DEFN_NAME, PROCESS_ID, SRC_REP_ID, DEST_REP_ID)"
				+ " VALUES (?, ?, 1, ?, ?)", defnId, ConsoleFixture.unique("PDEFN"), src, dest);
		ConsoleFixture.jdbc().update("INSERT INTO XA_DEFN_ENTITY (DEFN_ENTITY_ID, ENTITY_ID, DEFN_ID)"
				+ " VALUES (XA_DEFN_ENTITY_S.NEXTVAL, ?, ?)", entityId, defnId);
		int jobId = job(defnId, "archived " + entityName, "C", entityId);
		// A failed job (E) of the same definition and entity, which the partition list is expected
		// to leave out.
		job(defnId, "failed " + entityName, "E", entityId);

		AssociateRoleToPartitionCommand command = new AssociateRoleToPartitionCommand();
		assertEquals(entityName, command.getEntityNamesBasedOnRepId(dest).get(0).getEntityName());
		List<AssociateRoleBean> partitions = command.getPartitionList(entityId, dest);
		// Only the completed job counts as a partition, and it is listed under its job name.
		assertEquals(1, partitions.size());
		assertEquals("archived " + entityName, partitions.get(0).getPartitionName());

		int roleId = role(ConsoleFixture.unique("PARTROLE"));
		AssociateRoleBean grant = new AssociateRoleBean();
		grant.setEntityId(entityId);
		grant.setRepId(dest);
		grant.setRoleId(roleId);
		// The grant stores the job id, as text, as its partition name.
		grant.setPartitionName(String.valueOf(jobId));
		grant.setCreatedByAMUID(1);
		grant.setLastUpdatedByAMUID(1);
		command.insertAssociateRole(grant);
		List<AssociateRoleBean> granted = command.getRolesAssigned(entityId, dest);
		assertEquals(1, granted.size());
		assertEquals(String.valueOf(jobId), granted.get(0).getPartitionName());

		AssociateRoleBean edit = granted.get(0);
		edit.setPartitionName("");
		edit.setLastUpdatedByAMUID(1);
		// Clearing the partition name keeps the role assigned to the entity on that repository.
		command.updatetAssociatedPartitionRole(edit);
		assertEquals(roleId, command.getRolesAssigned(entityId, dest).get(0).getRoleId());
		// Deletes by the entity-role id read from the listing.
		command.deleteAssociatedPartitionRole(edit.getEntityRoleId());
		assertTrue(command.getRolesAssigned(entityId, dest).isEmpty());
	}

	@Test
	public void eachEntityOfADefinitionRunOnceListsOnlyItsOwnJobAsPartition() throws Exception {
		// two entities without tables (nothing to copy) on the example's repositories: the run makes a job of each
		ArchiveExample.loadScripts(new File("example"), ArchiveExample.dataDir());
		ArchiveDefinitionCommand definitions = new ArchiveDefinitionCommand();
		ArchiveDefinitionBean defn = new ArchiveDefinitionBean();
		defn.setArcDefName(ConsoleFixture.unique("TWOENT"));
		defn.setUserId(1);
		defn.setSelectedProcessId(1); // ARCHIVE_ONLY
		defn.setSelectedSrcRepId(ArchiveExample.SOURCE_REP_ID);
		defn.setSelectedDestRepId(ArchiveExample.ARCHIVE_REP_ID);
		defn.setProcessStepBeanList(definitions.getProcessStepBeans(1));
		String[] names = { ConsoleFixture.unique("ENTA"), ConsoleFixture.unique("ENTB") };
		List<EntityBean> entities = new ArrayList<EntityBean>();
		for (String name : names) {
			EntityBean entity = new EntityBean();
			entity.setEntityId(ConsoleFixture.entity(name, 9100, 0)); // the example application's product family version
			entity.setEnabledType("on");
			entity.setEntityParams(new ArrayList());
			entities.add(entity);
		}
		defn.setEntitiesList(entities);
		definitions.insertArcDefnDetails(defn, false);
		// Schedules the saved definition, and the runOnce pass then runs it.
		ArchiveExample.scheduleNow(definitions.getArchiveDefinitionIdByName(defn.getArcDefName()), defn.getArcDefName());
		EngineTestSupport.scheduler().runOnce();

		AssociateRoleToPartitionCommand command = new AssociateRoleToPartitionCommand();
		for (int i = 0; i < names.length; i++) {
			List<AssociateRoleBean> partitions = command.getPartitionList(entities.get(i).getEntityId(), ArchiveExample.ARCHIVE_REP_ID);
			assertEquals(1, partitions.size());
			// Each entity's job is named after the definition and that entity, for example
			// "TWOENT_x ENTA_y", and each entity lists only its own job.
			assertEquals(defn.getArcDefName() + " " + names[i], partitions.get(0).getPartitionName());
		}
	}
}
