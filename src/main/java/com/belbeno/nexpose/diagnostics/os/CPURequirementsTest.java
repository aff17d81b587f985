/*
 * Checks whether the host CPU clock reaches a fixed minimum speed and returns a result code with a
 * one-paragraph report. test() reads the speed and the CPU count from OSUtils and decides pass or
 * fail by comparing the speed alone. Any Throwable raised by those calls becomes the error code,
 * with the exception text in the report. fix() does nothing.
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

public class CPURequirementsTest implements IDiagTest<DiagTestResult> {
	public static final String DESCRIPTION = "CPU speed requirements";
	/**
	 * Threshold in MHz. A speed equal to it passes, so 2048 passes and 2047 fails.
	 */
	private static final int CPU_MHZ_REQUIRED = 2048;	//2GHz

	
	@Override
    public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public DiagTestResult test() throws DiagnosticsException {
		// The result starts as pass, so only the comparison or the catch block below can change
		// it.
		DiagTestResult testResult = new DiagTestResult(this);
		// 1 = pass, 2 = fail, 3 = error
		testResult.setResult(1);

		IDocElement info = new ContainerBlockElement();
		
		try {
			int cpuSpeed = OSUtils.getCPUMHz();
			int numCPUs = OSUtils.getNumberOfCPUs();
			
			// The CPU count only appears in the message and is not part of the check, so four CPUs
			// at 1800MHz still fail.
			if (cpuSpeed < CPU_MHZ_REQUIRED) {
				testResult.setResult(2);
				Text text = new Text("System does not meet minimum CPU speed requirements: " + cpuSpeed + "MHz (x" + numCPUs + ").");
				text.append(" A CPU of at least " + CPU_MHZ_REQUIRED + "MHz is required.");
				Paragraph p = new Paragraph();
				p.addChild(text);
				info.addChild(p);
				
			} else {
				Text text = new Text("System meets minimum CPU speed requirements: " + cpuSpeed + "MHz (x" + numCPUs + ").");
				Paragraph p = new Paragraph();
				p.addChild(text);
				info.addChild(p);
			}
			
			
			testResult.setInfo(info);
		
		} catch (Throwable t) {
			// Catching Throwable means even Errors from the OS queries produce a result instead of
			// escaping test().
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
