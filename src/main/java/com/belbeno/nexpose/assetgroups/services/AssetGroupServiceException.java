/*
 * An exception that can carry its own error code and message arguments, or else report those of
 * its cause. The three code queries share one order of lookup: the code set on this exception,
 * then a cause that is itself an IErrorCodeException, then a fallback of false, null or an empty
 * array. The nested ErrorCode enum ties each code to an ErrorCategory and builds its error name.
 */
package com.belbeno.nexpose.assetgroups.services;

import com.belbeno.nex.system.error.ErrorCategory;
import com.belbeno.nex.system.error.IErrorCode;
import com.belbeno.nexpose.exception.IErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AssetGroupServiceException extends Exception implements IErrorCodeException {

    private ErrorCode m_errorCode = null;
    private List<Object> m_arguments = new ArrayList<>();

    public AssetGroupServiceException(String message) {
        super(message);
    }

    /**
     * The arguments are copied into this exception's own list. They are only reported when
     * errorCode is non-null, so passing a null code leaves them unused.
     */
    public AssetGroupServiceException(ErrorCode errorCode, String message, Object... arguments){
        super(message);
        m_errorCode = errorCode;
        m_arguments.addAll(Arrays.asList(arguments));
    }

    public AssetGroupServiceException(Throwable t) {
        super(t);
    }

    public AssetGroupServiceException(String message, Throwable t) {
        super(message, t);
    }

    @Override
    public boolean hasErrorCode() {
        if(m_errorCode != null){
            return true;
        } else if(this.getCause() instanceof IErrorCodeException){
            return ((IErrorCodeException)this.getCause()).hasErrorCode();
        }
        return false;
    }

    @Override
    public IErrorCode getErrorCode() {
        if(m_errorCode != null){
            return m_errorCode;
        } else if(this.getCause() instanceof IErrorCodeException){
            return ((IErrorCodeException)this.getCause()).getErrorCode();
        }
        return null;
    }

    /**
     * The arguments come from the same source as getErrorCode. For example, with no code of its
     * own and a cause that has a code, the cause's arguments are returned.
     */
    @Override
    public Object[] getArguments() {
        if(m_errorCode != null){
            return m_arguments.toArray();
        } else if(this.getCause() instanceof IErrorCodeException){
            return ((IErrorCodeException)this.getCause()).getArguments();
        }
        return Collections.emptyList().toArray();
    }

    public static enum ErrorCode implements IErrorCode{
        DUPLICATE_ASSET_GROUP_NAME(ErrorCategory.CONFLICTING_DATA);

        private ErrorCategory m_category;

        ErrorCode(ErrorCategory category){
            m_category = category;
        }

        public ErrorCategory getCategory(){
            return m_category;
        }

        /**
         * DUPLICATE_ASSET_GROUP_NAME has no body, so its class's simple name is ErrorCode and the
         * result is "asset-group.errorcode.duplicate_asset_group_name".
         */
        public String getErrorName() {
            return "asset-group." + this.getClass().getSimpleName().toLowerCase() + "." + this.name().toLowerCase();
        }
    }

}
