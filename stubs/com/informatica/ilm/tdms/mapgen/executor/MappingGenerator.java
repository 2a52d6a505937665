/*
 * Stand-in for the mapping generator (com.informatica.ilm.tdms.mapgen.executor). Not the real product:
 * it reads a scope file and a control file (JAXB, the XmlPdmds model), makes for every plan of a project one
 * workflow per "Tables Per Workflow" sources (control setting, default 20), each source a session that writes
 * the target file named by its source control ("Target Connection File Name", in the folder of the "Target"
 * connection), and, when asked to upload, stores the workflows in the workflow server stand-in's repository
 * (JLMRepository) under the project's folder. No mappings or workflow server XML are produced.
 */
package com.informatica.ilm.tdms.mapgen.executor;

import com.informatica.ilm.pdmds.xmlmodel.scope.XmlConnection;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlAttribute;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlDBD;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlGlobal;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlSource;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlPdmds;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlPlan;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlProject;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSource;
import com.informatica.powercenter.sdk.lm.JLMRepository;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingGenerator {

	private static final Log log = LogFactory.getLog(MappingGenerator.class);

	static final int DEFAULT_TABLES_PER_WORKFLOW = 20;

	public MappingGenerator() {
	}

	/**
	 * Makes the workflows of the scope file (read from scopeDir) with the settings of the control file (read from
	 * controlDir) and returns their names; upload stores them in the repository.
	 */
	public MapgenResultSet create(String scopeDir, String controlDir, String scopeFileName, String controlFileName,
			boolean upload) throws Exception {
		XmlPdmds scope = read(new File(scopeDir, scopeFileName));
		XmlPdmds control = read(new File(controlDir, controlFileName));

		// Control settings of all control projects: global attributes, the target folder, per-source attributes
		Map<String, String> globalAttributes = new HashMap<String, String>();
		Map<String, Map<String, String>> sourceAttributes = new HashMap<String, Map<String, String>>();
		Map<String, String> sourceTargetDirs = new HashMap<String, String>();
		String targetDir = null;
		for (XmlProject project : control.getPROJECT()) {
			XmlControlGlobal global = project.getGLOBALCONTROL();
			if (global == null) {
				continue;
			}
			putAttributes(globalAttributes, global.getATTRIBUTE());
			targetDir = targetDir(global.getCONNECTION(), targetDir);
			for (XmlControlDBD dbd : global.getDBDCONTROL()) {
				for (XmlControlSource sourceControl : dbd.getSOURCECONTROL()) {
					Map<String, String> attributes = new HashMap<String, String>();
					putAttributes(attributes, sourceControl.getATTRIBUTE());
					sourceTargetDirs.put(sourceControl.getNAME(), targetDir(sourceControl.getCONNECTION(), null));
					sourceAttributes.put(sourceControl.getNAME(), attributes);
				}
			}
		}
		int tablesPerWorkflow = DEFAULT_TABLES_PER_WORKFLOW;
		String perWorkflow = globalAttributes.get("Tables Per Workflow");
		if (perWorkflow != null) {
			try {
				tablesPerWorkflow = Math.max(1, Integer.parseInt(perWorkflow.trim()));
			} catch (NumberFormatException e) {
				throw new Exception("Invalid control setting Tables Per Workflow: " + perWorkflow);
			}
		}

		MapgenResultSet result = new MapgenResultSet();
		for (XmlProject project : scope.getPROJECT()) {
			String folderName = project.getFOLDERNAME() != null ? project.getFOLDERNAME() : project.getNAME();
			List<XmlSource> sources = project.getSOURCE();
			for (XmlPlan plan : project.getPLAN()) {
				for (int start = 0, number = 1; start < sources.size(); start += tablesPerWorkflow, number++) {
					String workflowName = "wf_" + plan.getNAME() + "_" + number;
					Properties definition = new Properties();
					definition.setProperty("plan", String.valueOf(plan.getNAME()));
					for (XmlSource source : sources.subList(start, Math.min(sources.size(), start + tablesPerWorkflow))) {
						Map<String, String> attributes = sourceAttributes.get(source.getNAME());
						String fileName = attributes == null ? null : attributes.get("Target Connection File Name");
						String dir = sourceTargetDirs.get(source.getNAME());
						if (dir == null) {
							dir = targetDir;
						}
						if (dir == null) {
							throw new Exception("Control file has no Target connection for source " + source.getNAME());
						}
						File targetFile = new File(dir, fileName != null ? fileName : source.getNAME());
						JLMRepository.addSession(definition, "s_m_" + source.getNAME(), source.getNAME(), source.getNAME(),
								targetFile.getPath());
					}
					if (upload) {
						JLMRepository.saveWorkflow(folderName, workflowName, definition);
					}
					log.info("Made workflow " + workflowName + " in folder " + folderName + " with "
							+ definition.getProperty("session.count") + " session(s)");
					result.addWorkflow(workflowName);
				}
			}
		}
		return result;
	}

	static XmlPdmds read(File file) throws JAXBException {
		if (!file.isFile()) {
			throw new IllegalArgumentException("File not found: " + file);
		}
		return (XmlPdmds) JAXBContext.newInstance(XmlPdmds.class).createUnmarshaller().unmarshal(file);
	}

	static void putAttributes(Map<String, String> map, List<XmlControlAttribute> attributes) {
		for (XmlControlAttribute attribute : attributes) {
			map.put(attribute.getNAME(), attribute.getVALUE());
		}
	}

	/** The VALUE of the "Target" connection, else the given default. */
	static String targetDir(List<XmlConnection> connections, String otherwise) {
		for (XmlConnection connection : connections) {
			if ("Target".equalsIgnoreCase(connection.getCONTEXT()) && connection.getVALUE() != null) {
				return connection.getVALUE();
			}
		}
		return otherwise;
	}
}
