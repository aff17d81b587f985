/*
 * Holds a single report section name through a plain getter and setter, without validation.
 */
package com.belbeno.nexpose.report;

public class ReportSectionData {
    private String m_reportSectioName;

    public String getReportSectioName() {
        return m_reportSectioName;
    }

    public void setReportSectioName(String m_reportSectioName) {
        this.m_reportSectioName = m_reportSectioName;
    }
}
