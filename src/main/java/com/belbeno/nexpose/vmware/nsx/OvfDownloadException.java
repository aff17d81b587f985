/*
 * Unchecked exception with an extra conflict flag, which only the message-and-flag constructor can
 * set; the other two constructors leave it false.
 */
package com.belbeno.nexpose.vmware.nsx;

@SuppressWarnings("serial")
public class OvfDownloadException extends RuntimeException {

    private boolean m_isConflict = false;

    public OvfDownloadException(String message) {
        super(message);
    }
    
    public OvfDownloadException(String message, boolean isConflict){
        super(message);
        this.m_isConflict = isConflict;
    }

    public OvfDownloadException(Throwable cause) {
        super(cause);
    }
    
    public boolean isConflict(){
        return this.m_isConflict;
    }
}
