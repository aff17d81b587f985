package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nexpose.admin.Backup;

import java.io.IOException;
import java.util.List;

public class BackupListingExporter {
	/**
	 * Exports the specified backup list to the given BufferedFormattedWriter instance.
	 * 
	 * @param backupList - The list of backups to export.
	 * @param out - The BufferedFormattedWriter instance in which to write the output.
	 * @param tableId - The id of the DynTable.
	 * @throws IOException if the writer throws an exception during writing.
	 */
	public void export(List<Backup> backupList, BufferedFormattedWriter out, String tableId) throws IOException {
		out.write("<DynTable>");
		// cols must stay equal to the seven Column elements and to the seven cells that
		// writeBackup emits.
		out.write("<MetaData cols=\"7\" id=\"");
		out.writeEscaped(tableId);
		out.write("\">");
		out.write("<Column name=\"Date\" type=\"datetime\"/>");
		out.write("<Column name=\"Description\" type=\"string\"/>");
		out.write("<Column name=\"Version\" type=\"string\"/>");
		out.write("<Column name=\"Size\" type=\"number\"/>");
		out.write("<Column name=\"Download\" type=\"string\"/>");
		out.write("<Column name=\"Restore\" type=\"string\"/>");
		out.write("<Column name=\"Platform-Independent\" type=\"string\"/>");
		out.write("</MetaData>");
		out.write("<Data>");

		for (Backup backup : backupList) {
			writeBackup(out, backup);
		}

		out.write("</Data>");
		out.write("</DynTable>");

		out.flush();
	}

	/**
	 * Writes one row only. Callers must place it inside the Data element, and its cell order must
	 * match the MetaData columns.
	 */
	public void writeBackup(BufferedFormattedWriter out, Backup backup) throws IOException {
		out.write("<tr><td>");
		out.writeEscaped(backup.getTime());
		out.write("</td><td>");
		out.writeEscaped(backup.getDescription());
		out.write("</td><td>");
		out.writeEscaped(backup.getVersion());
		out.write("</td><td>");
		out.write(Long.toString(backup.getLength()));
		out.write("</td><td>");
		out.writeEscaped(backup.getName());
		out.write("</td><td>");
		// The Restore and Platform-Independent cells hold the literal text "true" or "false".
		out.write(Boolean.toString(backup.isRestorable()));
		out.write("</td><td>");
		out.writeEscaped(Boolean.valueOf(backup.isPlatformIndependent()).toString());
		out.write("</td></tr>");
	}
}
