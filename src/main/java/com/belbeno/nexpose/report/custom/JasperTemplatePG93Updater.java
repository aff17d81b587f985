package com.belbeno.nexpose.report.custom;

import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRQueryChunk;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.io.FileUtils;
import org.postgresql.util.PGInterval;

/**
 * Updates the custom Jasper report templates for Postgres 9.3: host() function
 * calls are removed from the queries, and fields of type PGInterval are changed
 * to fields of type String. Modified templates are recompiled and the original
 * files are backed up.
 */
@Deprecated
public class JasperTemplatePG93Updater {

	/**
	 * Case-insensitive, and spaces are allowed before "(". Group 2 ends at the first ")" after
	 * "host(", and group 3 holds the rest of the line.
	 */
	static final Pattern FUNCTION_HOST_PATTERN = Pattern.compile("^(.*?)host\\s*\\((.*?)\\)(.*?)$", Pattern.CASE_INSENSITIVE);

	private File m_deployFolder;

	public JasperTemplatePG93Updater(File deployFolder) {
		m_deployFolder = Objects.requireNonNull(deployFolder, "The deploy folder cannot be null");
	}
	
	public void updateJasperTemplates() throws IOException {
		String jasperReportsFolder = m_deployFolder.getAbsolutePath() + "/shared/reportTemplates/custom";
		// Walks the custom folder recursively. The visitor always continues, so one failing
		// template does not stop the others.
		Files.walkFileTree(new File(jasperReportsFolder).toPath(), new JasperFileVisitor());
	}

	protected static class JasperFileVisitor extends SimpleFileVisitor<Path> {
		@Override
		public FileVisitResult visitFile(Path path, BasicFileAttributes atts) {
			if (path.toString().endsWith(".jrxml")) {
				try {
					File sourceFile = path.toFile();
					JasperDesign jasper = JRXmlLoader.load(sourceFile);

					boolean fileModified = false;
					// Both fixes always run. Joining them with || would skip fixPGTypes whenever
					// host calls were removed.
					if (removeHostFunctionCalls(jasper)) {
						fileModified = true;
					}

					if (fixPGTypes(jasper)) {
						fileModified = true;
					}

					if (fileModified) {
						File jasperBinaryFile = new File(sourceFile.getAbsolutePath().replace(".jrxml", ".jasper"));

						// Compiled before any file is touched, so a compile failure leaves the
						// template and its binary unchanged.
						JasperReport compiledJasperTemplate = JasperCompileManager.compileReport(jasper);
						// The .jrxml written back is regenerated from the compiled report, not
						// from the original file's text.
						String modifiedJRXML = JasperCompileManager.writeReportToXml(compiledJasperTemplate);

						// backup and update files
						FileUtils.copyFile(jasperBinaryFile, new File(jasperBinaryFile.getAbsolutePath() + ".bak"));
						FileUtils.copyFile(sourceFile, new File(sourceFile.getAbsolutePath() + ".bak"));

						FileUtils.writeStringToFile(sourceFile, modifiedJRXML);
						JRSaver.saveObject(compiledJasperTemplate, jasperBinaryFile);

						LoggerConstants.DEFAULT_LOGGER.info("Updated custom report template, {}.", path);
					}

				} catch (JRException | IOException e) {
					// Failures are logged per template and the walk moves on.
					LoggerConstants.DEFAULT_LOGGER.error("Unabled to update custom report template, {}.", path, e);
				}
			}
			return FileVisitResult.CONTINUE;
		}

		/**
		 * Fix the PGTypes of the query result columns by replacing PGInterval
		 * fields with String fields.
		 * 
		 * @param jasper
		 *            the JasperDesign instance to fix.
		 * @return true if the jasper design was modified; false otherwise.
		 * @throws JRException
		 *             if an error occurs.
		 */
		protected boolean fixPGTypes(JasperDesign jasper) throws JRException {
			boolean modified = false;
			// iterate over a copy, the design's field list is changed in the loop
			List<JRField> fields = new ArrayList<JRField>(jasper.getFieldsList());
			for (JRField field : fields) {
				// Only fields whose value class is exactly PGInterval are replaced.
				if (PGInterval.class.equals(field.getValueClass())) {
					JRDesignField strField = new JRDesignField();
					strField.setDescription(field.getDescription());
					strField.setName(field.getName());
					strField.setValueClass(String.class);
					strField.setValueClassName(String.class.getName());
					// The replacement field keeps the name and description but is added at the end
					// of the field list.
					jasper.removeField(field);
					jasper.addField(strField);
					modified = true;
				}
			}
			
			return modified;
		}

		/**
		 * Remove the HOST function calls from the query, keeping their arguments.
		 * 
		 * @param jasper
		 *            the design instance to reset the query on
		 * @return true if host calls were removed; false otherwise.
		 */
		protected boolean removeHostFunctionCalls(JasperDesign jasper) {
			boolean queryModified = false;
			StringBuilder fixedQuery = new StringBuilder();
			if (jasper.getQuery() == null || jasper.getQuery().getText() == null) {
				return false;
			}
			// The query is processed line by line, and each line is rebuilt into fixedQuery.
			try (Scanner scanner = new Scanner(jasper.getQuery().getText())) {
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					Matcher hostMatcher = FUNCTION_HOST_PATTERN.matcher(line);
					// Each match emits the text before "host(" and the argument, dropping the call
					// and its parentheses, and then scans the rest of the line. For example,
					// "select host(ip) from t" becomes "select ip from t".
					while (hostMatcher.find()) {
						fixedQuery.append(hostMatcher.group(1)).append(hostMatcher.group(2));
						line = hostMatcher.group(3);
						hostMatcher = FUNCTION_HOST_PATTERN.matcher(line);
						queryModified = true;
					}
					fixedQuery.append(line).append("\n");
				}
			}

			// filter last newline character from loop
			if (fixedQuery.length() > 0 && fixedQuery.charAt(fixedQuery.length() - 1) == '\n') {
				fixedQuery.setLength(fixedQuery.length() - 1);
			}

			// The query is replaced only when a call was removed. The new query copies the
			// language and chunks of the old one before setting the rewritten text.
			if (queryModified) {
				JRQuery oldQuery = jasper.getQuery();
				JRDesignQuery fixedQueryObject = new JRDesignQuery();
				fixedQueryObject.setLanguage(oldQuery.getLanguage());

				JRQueryChunk[] chunks = oldQuery.getChunks();
				if (chunks != null) {
					fixedQueryObject.setChunks(Arrays.asList(chunks));
				}

				fixedQueryObject.setText(fixedQuery.toString());
				jasper.setQuery(fixedQueryObject);
			}

			return queryModified;
		}
	}
}
