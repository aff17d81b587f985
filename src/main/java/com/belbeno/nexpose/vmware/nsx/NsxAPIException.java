/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.belbeno.nexpose.vmware.nsx;

public class NsxAPIException extends Exception {

    private static final long serialVersionUID = -1781075879963477405L;
    
    public NsxAPIException(String msg){
        super(msg);
    }
    
    public NsxAPIException(String msg, Throwable throwable){
        super(msg, throwable);
    }

}
