/*
 * Drives archive definitions through the console commands against fixture rows made once per
 * class. Setup creates a source repository, a destination repository and an entity with one NUMBER
 * parameter. All three share one product family version value, and the tests reuse them through
 * static fields. One test walks the wizard lookups, and one checks that roles are stored per
 * entity. The last creates a definition and then lists, loads, updates and deletes it. Several
 * command methods are checked against each other, such as the id found by name against the id in
 * the listing.
 */
package com.vallaza.archive.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.StepSequenceBean;
import com.vallaza.domain.impl.DataRepositoryBean;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.OperatorBean;
import com.vallaza.domain.impl.ProcessBean;
import com.vallaza.domain.impl.ProcessStepBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;

/** Archive definitions through ArchiveDefinitionCommand, EntityListCommand and RepositoryNamesPopupCommand. */
public class DefinitionCommandTest {

	/**
	 * The process id of ARCHIVE_PURGE; the wizard test asserts this mapping.
	 */
	private static final int ARCHIVE_PURGE = 3;

	/**
	 * Set once in setUp and shared by every test; the names are unique per run, so repeated runs
	 * add new rows rather than colliding.
	 */
	private static int pfv;
	private static int srcRep;
	private static int destRep;
	private static int entityId;
	private static int paramId;
	private static String entityName;

	@BeforeClass
	public static void setUp() throws Exception {
		EngineTestSupport.start();
		// A fresh value from the repository sequence serves as the product family version shared
		// by this class's repositories and entity.
		pfv = ConsoleFixture.nextId("AM_DATA_REPOSITORY");
		srcRep = ConsoleFixture.repository(ConsoleFixture.unique("DEFSRC"), 1, pfv);
		destRep = ConsoleFixture.repository(ConsoleFixture.unique("DEFDST"), 2, pfv);
		entityName = ConsoleFixture.unique("DEFENT");
		entityId = ConsoleFixture.entity(entityName, pfv, 0);
		paramId = ConsoleFixture.entityParam(entityId, "ORG_ID", "NUMBER");
	}

	/**
	 * Formats each repository as name@id/platform, for example DEFSRC_1_2@57/1, so that contains()
	 * checks name, id and platform at once.
	 */
	private static List<String> repNames(List<DataRepositoryBean> reps) {
		List<String> names = new ArrayList<String>();
		for (DataRepositoryBean rep : reps) {
			names.add(rep.getRepName() + "@" + rep.getRepId() + "/" + rep.getPlatformId());
		}
		return names;
	}

	private static String repName(int repId) throws Exception {
		return ConsoleFixture.jdbc().queryForObject("SELECT REP_NAME FROM AM_DATA_REPOSITORY WHERE REP_ID = ?",
				new Object[] { repId }, String.class);
	}

	@Test
	public void wizardLooksUpRepositoriesProcessesEntitiesAndOperators() throws Exception {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		// The 1 and 2 passed to these lists are the same values the fixture stored as REP_TYPE_ID
		// for source and destination.
		assertTrue(repNames(command.getSrcRepList(1)).contains(repName(srcRep) + "@" + srcRep + "/1"));
		assertTrue(repNames(command.getDestRepList(2)).contains(repName(destRep) + "@" + destRep + "/1"));
		assertTrue(repNames(new RepositoryNamesPopupCommand().getRepNames()).contains(repName(srcRep) + "@" + srcRep + "/1"));

		List<String> processes = new ArrayList<String>();
		for (ProcessBean process : command.getProcessDetails(3)) {
			processes.add(process.getProcessName());
		}
		assertTrue(processes.toString(), processes.contains("ARCHIVE_PURGE"));
		assertEquals(ARCHIVE_PURGE, command.getProcessDetailsForProcessName("ARCHIVE_PURGE").get(0).getProcessId());

		List<ProcessStepBean> steps = command.getProcessStepBeans(ARCHIVE_PURGE);
		assertEquals("Generate Candidates", steps.get(0).getProgramDesc());
		List<String> sequences = new ArrayList<String>();
		for (Object sequence : command.getStepSequenceList("STEP_SEQUENCE")) {
			sequences.add(((StepSequenceBean) sequence).getStepSequenceCode());
		}
		// The STEP_SEQUENCE lookup is expected to hold codes 1 to 7, in order.
		assertEquals("[1, 2, 3, 4, 5, 6, 7]", sequences.toString());
		List<String> reportTypes = new ArrayList<String>();
		for (LookupBean reportType : command.getReportTypeList("REPORT_TYPE")) {
			reportTypes.add(reportType.getReportTypeCode() + "=" + reportType.getReportMeaning());
		}
		// The report types are expected sorted by code, with their meanings.
		assertEquals("[D=Detail report, N=No report, S=Summary report]", reportTypes.toString());

		EntityListCommand entities = new EntityListCommand();
		// The search gets a lower-cased ten-character prefix of the name, so the command must
		// match case-insensitively and partially; the 0 matches the application id the entity was
		// created with.
		List<EntityBean> found = entities.getEntityForName(srcRep, 0, entityName.substring(0, 10).toLowerCase());
		assertEquals(1, found.size());
		assertEquals(entityId, found.get(0).getEntityId());
		assertEquals(1, entities.getEntityDetails(srcRep, 0).size());

		List<EntityParamBean> params = command.getEntityParamsList(entityId);
		assertEquals("ORG_ID", params.get(0).getParamName());
		List<OperatorBean> operators = command.getEntityOperatorList(params.get(0).getParamDataType());
		assertFalse(operators.isEmpty());

		assertEquals("ORACLE", command.getPlatformName(srcRep).get(0).getPlatformName());
		// The fixture repository has no attribute rows, and the command is expected to report
		// false for it.
		assertFalse(command.getStagingUserStatus(srcRep));

		ArchiveDefinitionBean wizard = new ArchiveDefinitionBean();
		// The bean carries the source list, the chosen source and the chosen process, which the
		// command reads to list the source attributes.
		wizard.setSrcRepList(command.getSrcRepList(1));
		wizard.setSelectedSrcRepId(srcRep);
		wizard.setSelectedProcessId(ARCHIVE_PURGE);
		List<RepositoryAttributeBean> attrs = command.getSrcRepositoryAttrList(wizard, 1);
		assertEquals("STAGING_TABLESPACE", attrs.get(0).getAttributeName());
	}

	@Test
	public void entityWithoutRoleDoesNotTakeTheRoleOfTheEntityBefore() throws Exception {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		String name = ConsoleFixture.unique("DEFNROLE");
		ArchiveDefinitionBean defn = definition(name, "roles", "101");
		EntityBean withRole = defn.getEntitiesList().get(0);
		withRole.setRoleId(7001);
		EntityBean withoutRole = new EntityBean();
		withoutRole.setEntityId(ConsoleFixture.entity(ConsoleFixture.unique("DEFENT"), pfv, 0));
		// This entity has no parameters and no role set, unlike the first.
		withoutRole.setEntityParams(Collections.<EntityParamBean>emptyList());
		defn.setEntitiesList(Arrays.asList(withRole, withoutRole));
		command.insertArcDefnDetails(defn, false);

		// Rows ordered by DEFN_ENTITY_ID follow the list order, so the second row must stay null
		// and not reuse 7001.
		assertEquals("[7001, null]", ConsoleFixture.jdbc().queryForList("SELECT ROLE_ID FROM XA_DEFN_ENTITY WHERE DEFN_ID = ?"
				+ " ORDER BY DEFN_ENTITY_ID", Integer.class, command.getArchiveDefinitionIdByName(name)).toString());
	}

	/**
	 * Builds an enabled ("on") single-entity definition on the fixture repositories, with ORG_ID
	 * given as both value and display value. The ARCHIVE_PURGE process steps are read from the
	 * command, so the step count always matches what the process defines.
	 */
	private ArchiveDefinitionBean definition(String name, String desc, String orgId) {
		ArchiveDefinitionBean defn = new ArchiveDefinitionBean();
		defn.setArcDefName(name);
		defn.setArcDefDesc(desc);
		defn.setSelectedProcessId(ARCHIVE_PURGE);
		defn.setSelectedSrcRepId(srcRep);
		defn.setSelectedDestRepId(destRep);
		defn.setUserId(1);
		EntityBean entity = new EntityBean();
		entity.setEntityId(entityId);
		entity.setEnabledType("on");
		EntityParamBean param = new EntityParamBean();
		param.setEntityParamId(paramId);
		param.setParamDataType("NUMBER");
		param.setParamValue(orgId);
		param.setParamDisplayValue(orgId);
		entity.setEntityParams(Collections.singletonList(param));
		defn.setEntitiesList(Collections.singletonList(entity));
		defn.setProcessStepBeanList(new ArchiveDefinitionCommand().getProcessStepBeans(ARCHIVE_PURGE));
		return defn;
	}

	private ArchiveDefinitionBean listed(ArchiveDefinitionCommand command, String name) {
		// A linear search by exact name; null means the definition is not listed, which the delete
		// check relies on.
		for (ArchiveDefinitionBean defn : command.getArchiveDefListFromDb()) {
			if (name.equals(defn.getArcDefName())) {
				return defn;
			}
		}
		return null;
	}

	@Test
	public void definitionIsCreatedListedLoadedUpdatedAndDeleted() throws Exception {
		ArchiveDefinitionCommand command = new ArchiveDefinitionCommand();
		String name = ConsoleFixture.unique("DEFN");
		command.insertArcDefnDetails(definition(name, "first", "101"), false);

		ArchiveDefinitionBean row = listed(command, name);
		assertEquals("first", row.getArcDefDesc());
		assertEquals(repName(srcRep), row.getDataSource());
		assertEquals(repName(destRep), row.getDataDestination());
		// A new definition is expected to report a true job status in the listing.
		assertTrue(row.getJobStatus());
		int defnId = command.getArchiveDefinitionIdByName(name);
		assertEquals(defnId, row.getDefId());

		ArchiveDefinitionBean loaded = command.getArchiveDefDetails(defnId);
		assertEquals(srcRep, loaded.getSelectedSrcRepId());
		assertEquals(destRep, loaded.getSelectedDestRepId());
		assertEquals(ARCHIVE_PURGE, loaded.getSelectedProcessId());
		List<EntityBean> entities = command.getEntitiesForDefn(defnId);
		assertEquals(1, entities.size());
		assertEquals(entityId, entities.get(0).getEntityId());
		assertEquals("101", command.getEntityParamsForDefn(entityId, defnId).get(0).getParamValue());
		List<ProcessStepBean> steps = command.getProcessStepBeanForDefn(ARCHIVE_PURGE, defnId);
		assertEquals(command.getProcessStepBeans(ARCHIVE_PURGE).size(), steps.size());

		// saving again under the same name updates the definition
		ArchiveDefinitionBean edit = definition(name, "second", "202");
		// Setting the existing id turns the second insert call into an update of the same
		// definition.
		edit.setDefId(defnId);
		command.insertArcDefnDetails(edit, false);
		assertEquals(defnId, command.getArchiveDefinitionIdByName(name));
		assertEquals("second", command.getArchiveDefDetails(defnId).getArcDefDesc());
		// Still one entity and one step set after the update, so the old rows are not left next to
		// the new ones.
		assertEquals(1, command.getEntitiesForDefn(defnId).size());
		assertEquals("202", command.getEntityParamsForDefn(entityId, defnId).get(0).getParamValue());
		assertEquals(steps.size(), command.getProcessStepBeanForDefn(ARCHIVE_PURGE, defnId).size());
		// Counts the step rows directly in AM_DEFN_STEPS, to show that the update wrote no
		// duplicate steps.
		assertEquals(steps.size(), ConsoleFixture.jdbc().queryForInt(
				"SELECT COUNT(*) FROM AM_DEFN_STEPS WHERE DEFN_ID = ?", defnId));

		assertTrue(command.deleteArchiveDefn(defnId));
		assertEquals(null, listed(command, name));
		// After deletion, getArcDefName is expected to return true for the freed name.
		assertTrue(command.getArcDefName(name));
	}
}
