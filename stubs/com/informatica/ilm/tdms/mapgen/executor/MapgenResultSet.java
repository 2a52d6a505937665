/*
 * Stand-in for the mapping generator's result (com.informatica.ilm.tdms.mapgen.executor).
 * Not the real product: holds the names of the workflows a MappingGenerator run made.
 */
package com.informatica.ilm.tdms.mapgen.executor;

import java.util.LinkedHashSet;
import java.util.Set;

public class MapgenResultSet {

	private final Set<String> generatedWorkflows = new LinkedHashSet<String>();

	void addWorkflow(String workflowName) {
		generatedWorkflows.add(workflowName);
	}

	/** Workflow names in the order they were made (a copy the caller may change). */
	public Set<String> getGeneratedWorkflows() {
		return new LinkedHashSet<String>(generatedWorkflows);
	}
}
