/*
 * Lists index names found invalid. The result code is computed from that list on each call rather
 * than stored: 1 while the list is empty, 2 once any name is added.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.ArrayList;
import java.util.List;

public class IndexConsistencyResult extends DiagTestResult
{

    private List<String> m_indexNames;

    public IndexConsistencyResult(IDiagTest<?> diagTest)
    {
        super(diagTest);
        m_indexNames = new ArrayList<>();
    }

    public List<String> getInvalidIndexes()
    {
        return m_indexNames;
    }

    public void addInvalidIndex(String indexName)
    {
        m_indexNames.add(indexName);
    }

    @Override
    public int getResult()
    {
        return m_indexNames.isEmpty() ? 1 : 2;
    }
}
