/*
 * Measures free space on the file system that holds the process's working directory and checks it
 * against a 512MB floor, returning a result code and a one-paragraph report. The directory is
 * resolved to its canonical form before OSUtils is asked for the free byte count. Any Throwable
 * along the way becomes the error code, with its text in the report. fix() does nothing.
 */
package com.belbeno.nexpose.diagnostics.os;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.os.OSUtils;

import java.io.File;

/**
 * Test the available disk space for the working directory
 */
public class DiskSpaceRequirementsTest implements IDiagTest<DiagTestResult> {
	

	
	@Override
    public String getDescription() {
		return "Disk space requirements";
	}


	@Override
	public DiagTestResult test() throws DiagnosticsException {
		DiagTestResult testResult = new DiagTestResult(this);
		// 1 = pass, 2 = fail, 3 = error
		testResult.setResult(1);

		IDocElement info = new ContainerBlockElement();
		
		try {
			// getCanonicalFile resolves "." against the current working directory and can throw
			// IOException, which the catch block turns into the error result.
			File dir = new File(".").getCanonicalFile();
			long bytesFree = OSUtils.getBytesFree(dir);
			// Integer division truncates to whole megabytes. For example, 536,870,911 bytes
			// becomes 511MB and fails, while 536,870,912 bytes becomes 512MB and passes.
			bytesFree /= (1024*1024);	//megabytes
			
			// The 10GB figure in the failure message is advice only and has no effect on the
			// result.
			if (bytesFree < 512) {
				testResult.setResult(2);
				Text text = new Text("System does not meet minimum disk space requirements: " + bytesFree + "MB free.");
				text.append(" At least 512MB of free disk space is required for storing scan data (10GB recommended)");
				Paragraph p = new Paragraph();
				p.addChild(text);
				info.addChild(p);
			} else {
				Text text = new Text("System meets minimum disk space requirements: " + bytesFree + "MB free.");
				Paragraph p = new Paragraph();
				p.addChild(text);
				info.addChild(p);
			}
			testResult.setInfo(info);
		} catch (Throwable t) {
			testResult.setResult(3);
			Text text = new Text("An error occured while performing test: ");
			text.append(t.toString());
			Paragraph p = new Paragraph();
			p.addChild(text);
			info.addChild(p);

			testResult.setInfo(info);
		}
		
		return testResult;
	}

	@Override
    public void fix(DiagTestResult testResult) throws DiagnosticsException {
	}

}
