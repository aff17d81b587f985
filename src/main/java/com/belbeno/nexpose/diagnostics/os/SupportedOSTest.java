/*
 * Reports whether the running operating system is supported, based on the version object from
 * OSUtils. Only an OS name containing "Windows Vista" fails; every other name passes, and both
 * messages append the version's string form. Any Throwable, including one caused by a null version
 * or name, becomes the error code with the exception text. fix() does nothing.
 */
package com.belbeno.nexpose.diagnostics.os;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.os.IOSVersion;
import com.belbeno.os.OSUtils;

public class SupportedOSTest implements IDiagTest<DiagTestResult> {
	

	
	@Override
    public String getDescription() {
		return "Supported OS";
	}


	@Override
	public DiagTestResult test() throws DiagnosticsException {
		DiagTestResult testResult = new DiagTestResult(this);
		// 1 = pass, 2 = fail, 3 = error
		testResult.setResult(1);

		IDocElement info = new ContainerBlockElement();
		
		try {
			Text text;
			IOSVersion version = OSUtils.getOSVersion();
			// This is a case-sensitive substring test, so any name that contains this text fails,
			// whatever else the name holds.
			if (version.getOSName().contains("Windows Vista")) {
				testResult.setResult(2);
				text = new Text("System is running on an unsupported OS: ");
				text.append(version.toString());
				Paragraph p = new Paragraph();
				p.addChild(text);
				info.addChild(p);
			} else {
				text = new Text("System is running on a supported OS: ");
				text.append(version.toString());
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
