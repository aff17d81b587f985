/*
 * Holds the five scan-event flags of an alert filter under the JSON names start, stop, fail, pause
 * and resume. AlertResource turns them into and out of mask bits 0x10000, 0x20000, 0x40000,
 * 0x100000 and 0x200000, in that order.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScanFilterResource{

        /**
         * All flags default to false, so a property missing from the request adds no bit to the
         * mask.
         */
        private boolean m_scanFailed;
        private boolean m_scanStart;
        private boolean m_scanStop;
        private boolean m_scanPause;
        private boolean m_scanResume;

        @JsonProperty("fail")
        public boolean getScanFailed() {
            return m_scanFailed;
        }

        public void setScanFailed(boolean scanFailed) {
            m_scanFailed = scanFailed;
        }

        @JsonProperty("start")
        public boolean getScanStart() { return m_scanStart;}

        public void setScanStart(boolean scanStart) {
            m_scanStart = scanStart;
        }

        @JsonProperty("stop")
        public boolean getScanStop() { return m_scanStop; }

        public void setScanStop(boolean scanStop) {
            m_scanStop = scanStop;
        }

        @JsonProperty("pause")
        public boolean getScanPause() { return m_scanPause;}

        public void setScanPause(boolean scanPause) {
            m_scanPause = scanPause;
        }

        @JsonProperty("resume")
        public boolean getScanResume() { return m_scanResume;}

        public void setScanResume(boolean scanResume) {
            m_scanResume = scanResume;
        }
}
