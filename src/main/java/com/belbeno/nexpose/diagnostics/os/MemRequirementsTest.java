/*
 * Checks physical memory and the JVM's maximum heap against fixed floors and returns a result code
 * with a bulleted report. Each failed check sets the fail code and adds its own bullet, so both
 * failure bullets can appear together. Three information bullets always follow them: total OS
 * memory, JVM maximum, and current heap. All of the bullets are wrapped in one paragraph. Any
 * Throwable becomes the error code with the exception text, and fix() does nothing.
 */
package com.belbeno.nexpose.diagnostics.os;

import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;
import com.belbeno.os.OSUtils;

public class MemRequirementsTest implements IDiagTest<DiagTestResult> {
	
	@Override
    public String getDescription() {
		return "Memory requirements";
	}


	@Override
	public DiagTestResult test() throws DiagnosticsException {
		DiagTestResult testResult = new DiagTestResult(this);
		// 1 = pass, 2 = fail, 3 = error
		testResult.setResult(1);

		IDocElement info = new ContainerBlockElement();
		
		try {
			Runtime runtime = Runtime.getRuntime();
			long bytesTotal = OSUtils.getTotalMemory();
			// Every byte count is truncated to whole megabytes by integer division before it is
			// compared or printed.
			long mbTotal = bytesTotal / (1024*1024);
			// Runtime.totalMemory() is the heap the JVM currently holds; the report shows this
			// value on the used-memory line.
			long bytesUsed = runtime.totalMemory();
			long bytesMax = runtime.maxMemory();
			
			long bytesUsedToMb = bytesUsed / (1024*1024);
			long bytesMaxToMb = bytesMax / (1024*1024);
			
			UnorderedList ul = new UnorderedList();
			ListItem li;
			Text text;

                        // The two checks are independent. For example, 200MB of OS memory with a
                        // 128MB heap limit adds two failure bullets, and the result is still code
                        // 2.
                        if (mbTotal < 256) {
				testResult.setResult(2);
				text = new Text("OS Memory too low.");
				li = new ListItem();
				li.addChild(text);
				ul.addChild(li);				
			}
                        // Runtime.maxMemory() reflects the -Xmx setting when one is given. A limit
                        // of 191MB fails and 192MB passes.
                        if (bytesMaxToMb < 192) {
				testResult.setResult(2);
				text = new Text("Maximum JVM Memory allocation set too low: " + bytesMaxToMb + "MB.");
				li = new ListItem();
				li.addChild(text);
                                ul.addChild(li);
			}

			text = new Text("Total OS memory: " + mbTotal + "MB");
			li = new ListItem();
			li.addChild(text);
			ul.addChild(li);
								
			text = new Text("JVM maximum memory: " + bytesMaxToMb + "MB.");
			li = new ListItem();
			li.addChild(text);
			ul.addChild(li);

			text = new Text("Used Memory: " + bytesUsedToMb + "MB");
			li = new ListItem();
			li.addChild(text);
			ul.addChild(li);
					
			Paragraph p = new Paragraph();
			p.addChild(ul);
			info.addChild(p);
			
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
