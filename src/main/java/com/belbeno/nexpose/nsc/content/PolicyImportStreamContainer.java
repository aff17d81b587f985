/*
 * Groups fifteen PostgreSQL bulk copy streams, one per policy table, so one import can write every
 * table and then end all copies together. The constructor opens the streams in a fixed order. If
 * one open fails, it cancels and closes the ones already opened, then rethrows. After a good
 * construction, callers take streams from the getters and write rows. They then either finish
 * every still-active copy with close or abort them with cancelCopy. Each stream field is assigned
 * only in the constructor, so the getters always return the streams opened there.
 */
package com.belbeno.nexpose.nsc.content;

import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.nex.system.db.PostgresDB;

import java.sql.SQLException;
import java.util.Objects;

/**
 * Holds one bulk copy stream per nxglobal policy table. Callers write rows through the getters,
 * then finish with close or abort with cancelCopy. Try-with-resources closes it.
 */
public class PolicyImportStreamContainer implements AutoCloseable {
	/**
	 * Each field holds the copy stream for one table and is assigned once, in the constructor.
	 */
	private PostgresCopyOutputStream benchmarkStream;
	private PostgresCopyOutputStream categoryBenchmarkBrgStream;
	private PostgresCopyOutputStream policyStream ;
	private PostgresCopyOutputStream policyGroupStream;
	private PostgresCopyOutputStream policyRuleStream;
	private PostgresCopyOutputStream policyValueStream;
	private PostgresCopyOutputStream policyItemStream;
	private PostgresCopyOutputStream policyGroupItemStream;
	private PostgresCopyOutputStream policyRuleCCEAssociationStream;
	private PostgresCopyOutputStream policyValueSelectorStream;
	private PostgresCopyOutputStream policyCheckLocatorStream;
	private PostgresCopyOutputStream policyCheckLocatorValueBrgStream;
	private PostgresCopyOutputStream policyRuleCheckLocatorAssociationStream;
	private PostgresCopyOutputStream policyRuleRationaleStream;
	private PostgresCopyOutputStream policyRuleRemediationStream;
	
	/**
	 * Opens all fifteen streams at once, so each table has an active copy from construction on.
	 * The column arrays fix field order: every row written to a stream must list its values in
	 * that order.
	 */
	public PolicyImportStreamContainer(PostgresDB db) throws SQLException {
		// A null database fails here with this message before any stream is opened.
		Objects.requireNonNull(db, "The database parameter must not be null.");

		// All fifteen opens share one try. If, for example, the fifth open throws, the first four
		// copies are already active and the catch below must end them.
		try {
		//Open write stream for bulk table insert
		benchmarkStream = db.getCopyOutputStream(null, "nxglobal.global_cp_benchmark", 
				new String[] {"benchmark_uid","benchmark_id", "benchmark_name", "benchmark_version", "content", "creation_date","deleted", "loaded_date", "deleted_date","hash", "schema_version", "title", "description"});
		// Bridge tables such as this one take just two id columns, with no uid.
		categoryBenchmarkBrgStream = db.getCopyOutputStream(null, "nxglobal.global_cp_category_benchmark_brg", new String[] {"category_id","benchmark_id"});
		// Policy rows name their benchmark by both benchmark_uid and benchmark_id.
		policyStream = db.getCopyOutputStream(null, "nxglobal.global_cp_policy", 
				new String[] {"policy_uid","policy_id", "benchmark_uid", "benchmark_id", "policy_name", "version" , "title", "description"});
		// Group, rule and value rows place themselves in the tree through the parent_id and
		// parent_type pair, and reference their policy by policy_uid and policy_id.
		policyGroupStream = db.getCopyOutputStream(null, "nxglobal.global_cp_group",
				new String[] {"group_uid","group_id", "policy_uid", "policy_id", "group_name", "parent_id", "parent_type", "version" , "hidden", "weight" , "title", "description"});
		policyRuleStream = db.getCopyOutputStream(null, "nxglobal.global_cp_rule", 
				new String[] {"rule_uid","rule_id", "rule_name",  "policy_uid", "policy_id", "parent_id", "parent_type", "weight", "version","role", "severity", "hidden", "title", "description"});
		// Value rows also carry operation_id, type_id and variable_id between their name, value
		// and parent columns, in exactly this order.
		policyValueStream = db.getCopyOutputStream(null, "nxglobal.global_cp_value", 
				new String[] {"value_uid","value_id", "policy_uid", "policy_id", "value_name", "operation_id", "type_id", "value" , "parent_id", "parent_type", "version" , "hidden", "variable_id", "title", "description"});
		// Policy item rows link an item_id and item_type to a policy. The group item stream below
		// has the same shape but links to a group through group_uid and group_id.
		policyItemStream = db.getCopyOutputStream(null, "nxglobal.global_cp_policy_items", new String[] {"uid","id", "policy_uid", "policy_id", "item_id", "item_type"});
		policyGroupItemStream = db.getCopyOutputStream(null, "nxglobal.global_cp_group_items", new String[] {"uid", "id", "group_uid", "group_id", "item_id", "item_type"});
		// Rules are linked to CCE items by rule_id alone, without the rule_uid.
		policyRuleCCEAssociationStream = db.getCopyOutputStream(null, "nxglobal.global_cp_rule_cce_brg", new String[] {"rule_id","cce_item_id"});
		policyValueSelectorStream= db.getCopyOutputStream(null, "nxglobal.global_cp_value_selector", new String[] {"value_id", "selector_name", "selector_value"});
		// Check locator rows reference their benchmark by benchmark_uid and benchmark_id, as
		// policy rows do.
		policyCheckLocatorStream = db.getCopyOutputStream(null,  "nxglobal.global_cp_check_locator", 
				new String[] {"check_locator_uid", "check_locator_id","file_path", "check_name", "check_locator_type", "benchmark_uid", "benchmark_id"});	
		// Both check locator bridges put check_locator_id first. The second column is value_id
		// here and rule_id in the next stream.
		policyCheckLocatorValueBrgStream = db.getCopyOutputStream(null, "nxglobal.global_cp_check_locator_value_brg", 
				new String[] {"check_locator_id", "value_id"});
		policyRuleCheckLocatorAssociationStream = db.getCopyOutputStream(null, "nxglobal.global_cp_rule_check_locator_brg", new String[] {"check_locator_id", "rule_id"});
		// Rationale and remediation rows each carry their own id plus the rule_id they belong to.
		policyRuleRationaleStream = db.getCopyOutputStream(null, "nxglobal.global_policy_rule_rationale", new String[] {"rationale_id", "rule_id", "rationale_desc"});
		policyRuleRemediationStream = db.getCopyOutputStream(null, "nxglobal.global_policy_rule_remediation", new String[] {"remediation_id", "rule_id", "remediation_desc"});		
		} catch (SQLException e) {
			// The original SQLException is passed in so that cleanup failures are attached to it
			// as suppressed exceptions. The caller then receives that first failure, not a later
			// one.
			cancelOpenedStreams(e);
			throw e;
		}
	}
	
	/**
	 * Each getter returns the stored stream itself without checking whether its copy is still
	 * active. Callers can ask the stream through isActive.
	 */
	public PostgresCopyOutputStream getBenchmarkStream() {
		return benchmarkStream;
	}

	public PostgresCopyOutputStream getCategoryBenchmarkBrgStream() {
		return categoryBenchmarkBrgStream;
	}

	public PostgresCopyOutputStream getPolicyStream() {
		return policyStream;
	}

	public PostgresCopyOutputStream getPolicyGroupStream() {
		return policyGroupStream;
	}

	public PostgresCopyOutputStream getPolicyRuleStream() {
		return policyRuleStream;
	}

	public PostgresCopyOutputStream getPolicyValueStream() {
		return policyValueStream;
	}

	public PostgresCopyOutputStream getPolicyItemStream() {
		return policyItemStream;
	}

	public PostgresCopyOutputStream getPolicyGroupItemStream() {
		return policyGroupItemStream;
	}

	public PostgresCopyOutputStream getPolicyRuleCCEAssociationStream() {
		return policyRuleCCEAssociationStream;
	}

	public PostgresCopyOutputStream getPolicyValueSelectorStream() {
		return policyValueSelectorStream;
	}

	public PostgresCopyOutputStream getPolicyCheckLocatorStream() {
		return policyCheckLocatorStream;
	}

	public PostgresCopyOutputStream getPolicyCheckLocatorValueBrgStream() {
		return policyCheckLocatorValueBrgStream;
	}

	public PostgresCopyOutputStream getPolicyRuleCheckLocatorAssociationStream() {
		return policyRuleCheckLocatorAssociationStream;
	}
	
	public PostgresCopyOutputStream getPolicyRuleRationaleStream() {
		return policyRuleRationaleStream;
	}

	public PostgresCopyOutputStream getPolicyRuleRemediationStream() {
		return policyRuleRemediationStream;
	}

	/**
	 * Aborts each copy that is still active instead of finishing it. Streams already ended are
	 * skipped, so this can follow a close of some of them.
	 */
	public void cancelCopy() throws SQLException {
		// Streams are cancelled in declaration order. A SQLException from any single cancel
		// propagates at once, so the streams after it are not reached and stay active.
		if (benchmarkStream.isActive()) benchmarkStream.cancelCopy();
		if (categoryBenchmarkBrgStream.isActive()) categoryBenchmarkBrgStream.cancelCopy();
		if (policyStream.isActive()) policyStream.cancelCopy();
		if (policyGroupStream.isActive()) policyGroupStream.cancelCopy();
		if (policyRuleStream.isActive()) policyRuleStream.cancelCopy();
		if (policyValueStream.isActive()) policyValueStream.cancelCopy();
		if (policyItemStream.isActive()) policyItemStream.cancelCopy();
		if (policyGroupItemStream.isActive()) policyGroupItemStream.cancelCopy();
		if (policyRuleCCEAssociationStream.isActive()) policyRuleCCEAssociationStream.cancelCopy();
		if (policyValueSelectorStream.isActive()) policyValueSelectorStream.cancelCopy();
		if (policyCheckLocatorStream.isActive()) policyCheckLocatorStream.cancelCopy();
		if (policyCheckLocatorValueBrgStream.isActive()) policyCheckLocatorValueBrgStream.cancelCopy();
		if (policyRuleCheckLocatorAssociationStream.isActive()) policyRuleCheckLocatorAssociationStream.cancelCopy();
		if (policyRuleRationaleStream.isActive()) policyRuleRationaleStream.cancelCopy();
		if (policyRuleRemediationStream.isActive()) policyRuleRemediationStream.cancelCopy();
	}
	
	/**
	 * The array is built from the fields as they are when the constructor fails. Streams whose
	 * open was never reached are still null. If the third open throws, for example, only the
	 * benchmark and category bridge streams are cancelled and closed, and the other thirteen are
	 * skipped.
	 */
	private void cancelOpenedStreams(SQLException cause) {
		PostgresCopyOutputStream[] opened = {benchmarkStream, categoryBenchmarkBrgStream, policyStream, policyGroupStream,
				policyRuleStream, policyValueStream, policyItemStream, policyGroupItemStream, policyRuleCCEAssociationStream,
				policyValueSelectorStream, policyCheckLocatorStream, policyCheckLocatorValueBrgStream,
				policyRuleCheckLocatorAssociationStream, policyRuleRationaleStream, policyRuleRemediationStream};
		for (PostgresCopyOutputStream stream : opened) {
			if (stream == null) continue;
			// Each stream gets its own try, so a failure on one does not prevent cleanup of the
			// rest.
			try {
				// The copy is cancelled before close, so the rows already sent are discarded
				// instead of being committed when the stream closes.
				stream.cancelCopy();
				stream.close();
			} catch (Exception e) {
				// Every cleanup failure, checked or unchecked, is recorded on the original
				// exception and the loop moves on.
				cause.addSuppressed(e);
			}
		}
	}

	/**
	 * Close finishes each still-active copy in declaration order. The isActive guard skips streams
	 * already ended by cancelCopy or by an earlier close, so a second call does nothing to them.
	 * An exception from one close propagates at once, and the streams after it are left active.
	 */
	@Override
	public void close() throws Exception {
		if (benchmarkStream.isActive()) benchmarkStream.close();
		if (categoryBenchmarkBrgStream.isActive())categoryBenchmarkBrgStream.close();
		if (policyStream.isActive()) policyStream.close();
		if (policyGroupStream.isActive()) policyGroupStream.close();
		if (policyRuleStream.isActive()) policyRuleStream.close();
		if (policyValueStream.isActive()) policyValueStream.close();
		if (policyItemStream.isActive())policyItemStream.close();
		if (policyGroupItemStream.isActive()) policyGroupItemStream.close();
		if (policyRuleCCEAssociationStream.isActive()) policyRuleCCEAssociationStream.close();
		if (policyValueSelectorStream.isActive()) policyValueSelectorStream.close();
		if (policyCheckLocatorStream.isActive()) policyCheckLocatorStream.close();
		if (policyCheckLocatorValueBrgStream.isActive()) policyCheckLocatorValueBrgStream.close();
		if (policyRuleCheckLocatorAssociationStream.isActive()) policyRuleCheckLocatorAssociationStream.close();
		if (policyRuleRationaleStream.isActive()) policyRuleRationaleStream.close();
		if (policyRuleRemediationStream.isActive()) policyRuleRemediationStream.close();
	}	
}
