/*
 * Tests start the engine once and create two repositories shared by both tests: archive and
 * history. restoreDefinition builds an unsaved restore definition that copies from archive to
 * history. After RestoreCommand stores it, restoreDefnId finds the saved definition's id again
 * from the bean's own fields. The tests then check the stored rows through JDBC.
 */
package com.vallaza.archive.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.vallaza.EngineTestSupport;
import com.vallaza.archive.domain.impl.ArchiveDefinitionBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.RestoreBean;
import com.vallaza.archive.domain.impl.RestoreCycleBean;

/** Job and transaction restore definitions through RestoreCommand. */
public class RestoreCommandTest {

	private static int pfv;
	/**
	 * Restore source repository; the archive definition in the job test writes into it.
	 */
	private static int archive;
	/**
	 * Restore destination repository; the archive definition in the job test reads from it.
	 */
	private static int history;

	@BeforeClass
	public static void setUp() throws Exception {
		EngineTestSupport.start();
		pfv = ConsoleFixture.nextId("AM_DATA_REPOSITORY");
		archive = ConsoleFixture.repository(ConsoleFixture.unique("RSTARC"), 2, pfv);
		history = ConsoleFixture.repository(ConsoleFixture.unique("RSTSRC"), 1, pfv);
	}

	/**
	 * The process id is looked up by its name through the command, and the step beans come from
	 * ArchiveDefinitionCommand for that process id, so the saved steps follow that process.
	 */
	private static ArchiveDefinitionBean restoreDefinition(RestoreCommand command, String process) {
		ArchiveDefinitionBean defn = new ArchiveDefinitionBean();
		defn.setArcDefName(ConsoleFixture.unique("RESTORE"));
		defn.setRestoreFlag(true);
		defn.setUserId(1);
		defn.setSelectedProcessId(command.getProcessId(process));
		// a restore copies from the archive back to the source
		defn.setSelectedSrcRepId(archive);
		defn.setSelectedDestRepId(history);
		defn.setProcessStepBeanList(new ArchiveDefinitionCommand().getProcessStepBeans(defn.getSelectedProcessId()));
		return defn;
	}

	/**
	 * Looks the definition up by name, both repositories, process, created date and user, so it is
	 * only meaningful after an insert has saved the bean.
	 */
	private static int restoreDefnId(RestoreCommand command, ArchiveDefinitionBean defn) {
		return command.getRestoreDefId(defn.getArcDefName(), defn.getSelectedSrcRepId(), defn.getSelectedDestRepId(),
				defn.getSelectedProcessId(), defn.getCreatedDate(), defn.getUserId());
	}

	@Test
	public void jobRestoreDefinitionNamesTheArchivedCycle() throws Exception {
		int defnId = ConsoleFixture.nextId("AM_DEFN");
		String archiveName = ConsoleFixture.unique("ARCDEFN");
		// An archive definition running the opposite way to the restore, history to archive, gives
		// the job a definition that getCycleDefName can name.
		ConsoleFixture.jdbc().update("INSERT INTO AM_DEFN (DEFN_ID, DEFN_NAME, PROCESS_ID, SRC_REP_ID, DEST_REP_ID)"
				+ " VALUES (?, ?, 1, ?, ?)", defnId, archiveName, history, archive);
		int jobId = ConsoleFixture.nextId("AM_JOBS");
		ConsoleFixture.jdbc().update("INSERT INTO AM_JOBS (JOB_ID, JOB_NAME, DEFN_ID, STATUS_CODE, START_DATE)"
				+ " VALUES (?, ?, ?, 'C', SYSTIMESTAMP)", jobId, archiveName + " cycle", defnId);

		RestoreCommand command = new RestoreCommand();
		RestoreCycleBean cycle = null;
		// The whole cycle list is scanned for this job id; if it is not listed, cycle stays null
		// and the next line throws.
		for (RestoreCycleBean listed : command.getCycleDetails()) {
			if (listed.getJobId() == jobId) {
				cycle = listed;
			}
		}
		assertEquals(archiveName + " cycle", cycle.getJobName());
		assertEquals("Archive", cycle.getJobType());
		assertEquals(archiveName, command.getCycleDefName(jobId));

		ArchiveDefinitionBean defn = restoreDefinition(command, "JOB_RESTORE");
		command.insertCycleRestoreDetails(defn, false, jobId);
		// Read with the same fields the insert saved, so the id belongs to the definition just
		// stored.
		int restoreId = restoreDefnId(command, defn);
		assertTrue(restoreId > 0);
		assertEquals(jobId, ConsoleFixture.jdbc().queryForInt("SELECT JOB_ID FROM XA_DEFN_RESTORE_JOB WHERE DEFN_ID = ?", restoreId));
		// The restore definition gets one AM_DEFN_STEPS row per step bean of its process.
		assertEquals(defn.getProcessStepBeanList().size(), ConsoleFixture.jdbc().queryForInt(
				"SELECT COUNT(*) FROM AM_DEFN_STEPS WHERE DEFN_ID = ?", restoreId));
	}

	/**
	 * Both the condition type and the range condition type are fixed to "AND"; a null between
	 * value means no upper bound.
	 */
	private static InterimDefaultColumnBean column(String name, String operator, String value, String between) {
		InterimDefaultColumnBean column = new InterimDefaultColumnBean();
		column.setColumnName(name);
		column.setOperatorDisplay(operator);
		column.setColumnValue(value);
		column.setConditionType("AND");
		column.setColumnBetweenValue(between);
		column.setColumnBetweenConditionType("AND");
		return column;
	}

	@Test
	public void transactionRestoreStoresOneConditionPerValueAndTwoForARange() throws Exception {
		RestoreCommand command = new RestoreCommand();
		int entityId = ConsoleFixture.entity(ConsoleFixture.unique("RSTENT"), pfv, 0);
		ArchiveDefinitionBean defn = restoreDefinition(command, "TXN_RESTORE");
		RestoreBean restore = new RestoreBean();
		restore.setTransEntityId(entityId);
		List<InterimDefaultColumnBean> columns = new ArrayList<InterimDefaultColumnBean>();
		// Three conditions: a plain value, a range with an upper bound, and one with an empty
		// value.
		columns.add(column("ORDER_ID", "=", "7", null));
		columns.add(column("ORDER_DATE", ">=", "01-JAN-2010", "31-DEC-2010"));
		columns.add(column("ORG_ID", "=", "", null));
		restore.setInterimDefaultColumnList(columns);
		command.insertTransRestoreDetails(defn, restore, false);

		int restoreId = restoreDefnId(command, defn);
		int transId = ConsoleFixture.jdbc().queryForInt(
				"SELECT DEFN_RESTORE_TRANS_ID FROM XA_DEFN_RESTORE_TRANS WHERE DEFN_ID = ? AND ENTITY_ID = ?", restoreId, entityId);
		// SQL concatenates name, operator and value with spaces; ordering by parameter id keeps
		// insert order.
		List<String> conditions = ConsoleFixture.jdbc().queryForList("SELECT INTERIM_COLUMN_NAME || ' ' || OPERATOR_VALUE"
				+ " || ' ' || COLUMN_VALUE FROM XA_DEFN_RESTORE_TRANS_PARAMS WHERE DEFN_RESTORE_TRANS_ID = ?"
				+ " ORDER BY DEFN_RESTORE_TXN_PARAM_ID", new Object[] { transId }, String.class);
		// The range yields two rows, >= on the value and <= on the between value, while ORG_ID
		// with an empty value yields none.
		assertEquals("[ORDER_ID = 7, ORDER_DATE >= 01-JAN-2010, ORDER_DATE <= 31-DEC-2010]", conditions.toString());
	}
}
