package com.belbeno.nexpose.scan;

import java.util.HashMap;
import java.util.Map;

/**
 * Each status pairs a single character with a byte code. The character is what ScanRowMapper keeps
 * from the status column. The byte is what ScanStatistics and the static helpers use.
 */
public enum ScanStatus {
	/** Scan is aborted. */
    STATUS_ABORTED			('A', (byte) -1),
    /** Scan is in an unknown state. */
    STATUS_UNKNOWN			('#', (byte) 0),
    /** Scan is currently running. */
    STATUS_RUNNING			('U', (byte) 1),
    /** Scan was successful. */
    STATUS_SUCCESS			('C', (byte) 2),
    /** Scan was stopped. */
    STATUS_STOPPED			('S', (byte) 3),
    /** Scan encountered a fatal error and did not finish. */
    STATUS_FAILED			('E', (byte) 4),
    /** Scan is paused. */
    STATUS_PAUSED			('P', (byte) 5),
    /** Scan is dispatched. */
    STATUS_DISPATCHED		('D', (byte) 6),
    /** Scan is integrating. */
    STATUS_INTEGRATING		('I', (byte) 7)
    ;
    
	private final byte m_code;
	private final char m_status;

	ScanStatus(char status, byte code) {
		m_code = code;
		m_status = status;
	}
    
    /**
     * Returns the code of the this scan status value<br>
     *
     * @return The code for this status.
     */
    public byte getCode() {
    	return m_code;
    }

    /**
     * Returns the character representation of this scan status value<br>
     *
     * @return The status for this status.
     */
    public Character getCharStatus() {
    	return m_status;
    }

    /**
     * Returns the byte code matching the character representation of this scan status.
     *
     * @return The byte status for this status.
     */
    public byte getStatus() {
    	// Looks up the constant with the same character, so for every current constant this equals
    	// getCode. A new character also needs a case here, or it reports STATUS_UNKNOWN.
    	switch (m_status) {
	    	case 'C':
		        return STATUS_SUCCESS.getCode();
		    case 'S':
		        return STATUS_STOPPED.getCode();
		    case 'A':
		        return STATUS_ABORTED.getCode();
	    	case 'P':
		        return STATUS_PAUSED.getCode();
	    	case 'E':
		        return STATUS_FAILED.getCode();
	    	case 'D':
		        return STATUS_DISPATCHED.getCode();
	    	case 'U':
		        return STATUS_RUNNING.getCode();
	    	case 'I':
	    		return STATUS_INTEGRATING.getCode();
	    	default:
	    		return STATUS_UNKNOWN.getCode();
    	}
    }
    
    /**
     * Returns a boolean flag of this scan status running state.
     * 
     * @return The current running state.
     */
    public boolean isRunning() {
    	return isRunning(m_code);
    }

    /**
     * Returns a boolean flag of this scan status integrating state.
     * 
     * @return The current integrating state.
     */
	public boolean isIntegrating() {
		return isIntegrating(m_code);
	}

	/**
     * Returns a boolean flag of this scan status finished state.
     * 
     * @return The current finished state.
     */
    public boolean isFinished() {
    	return isFinished(m_code);
    }
    
	/**
	 * Filled after all constants exist. Characters must stay unique, or a later constant silently
	 * replaces an earlier one.
	 */
	private static final Map<Character, ScanStatus> ms_charStatus = new HashMap<>();
	static {
		for (final ScanStatus scanStatus: values()) {
			ms_charStatus.put(scanStatus.getCharStatus(), scanStatus);
		}
	};
	/**
	 * Only the first character counts, so "Complete" yields STATUS_SUCCESS. Null, empty or
	 * unmatched input gives STATUS_UNKNOWN.
	 */
	public static ScanStatus convertScanStatus(final String scanStatus) {
		if (scanStatus == null || scanStatus.isEmpty()) {
			return STATUS_UNKNOWN;
		}
		final ScanStatus status = ms_charStatus.get(scanStatus.charAt(0));
		return status == null ? STATUS_UNKNOWN : status;
	}

    /**
     * Returns whether the given status code is a running state.
     * 
     * @return The running state of the status code.
     */
    public static boolean isRunning(final byte status) {
    	// Dispatched counts as running; integrating and paused do not.
    	switch (status) {
    		case (byte) 1:  // running
    			return true;
    		case (byte) 6:  // dispatched
    			return true;
    		default:
    			return false;
    	}
    }

    /**
     * Returns whether the given status code is the integrating state.
     * 
     * @return The integrating state of the status code.
     */
	public static boolean isIntegrating(final byte status) {
		return status == (byte)7;
	}
	
    /**
     * Returns whether the given status code is a completed state.
     * 
     * @return The completed state of the status code.
     */
    public static boolean isFinished(final byte status) {
    	// Paused counts as finished here. Running, dispatched, integrating and unknown do not.
    	switch (status) {
    		case -1: // aborted
    			return true;
    		case 2: // success
    			return true;
    		case 3: // stopped
    			return true;
    		case 4: // error
    			return true;
    		case 5: // paused
    			return true;
    		default:
    			return false;
    	}
    }
    
    /**
     * Returns whether the given status code is the aborted state.
     * 
     * @return The aborted state of the status code.
     */
    public static boolean isAborted(final byte status) {
    	return (byte)-1 == status;
    }

    /**
     * Return the name of the scan status as a {@link String}
     */
    public static String asString(byte status) {
    	
    	switch (status) {
        
    	case -1: // aborted
    		return "aborted";
        case 0:  // unknown
        	return "unknown";
        case 1:  // running
        	return "running";
        case 2:  // finished
        	return "finished";
        case 3: // stopped
            return "stopped";
        case 4: // error
        	return "error";
        case 5: // paused
        	return "paused";
        case 6: // dispatched
        	return "dispatched";
        case 7: // integrating
        	return "integrating";
	    default:
	    	// Unmapped codes keep their number, e.g. 9 gives "unknown (9)".
	    	return "unknown (" + status + ')';
	    }	    
    }
    
	public static ScanStatus fromByte(byte status) {
		
		// Code 0 and any unmapped byte both fall through to STATUS_UNKNOWN.
		switch (status) {
        
    	case -1: // aborted
    		return ScanStatus.STATUS_ABORTED;
        case 1:  // running
            return ScanStatus.STATUS_RUNNING;
        case 2: // finished
            return ScanStatus.STATUS_SUCCESS;
        case 3: // stopped
            return ScanStatus.STATUS_STOPPED;
        case 4: // error
        	return ScanStatus.STATUS_FAILED;
        case 5: // paused
        	return ScanStatus.STATUS_PAUSED;
        case 6: // dispatched
        	return ScanStatus.STATUS_DISPATCHED;
        case 7: // integrating
    		return ScanStatus.STATUS_INTEGRATING;
        default: //unknown
        	return ScanStatus.STATUS_UNKNOWN;
	    }	    
    }

	@Override
	public String toString()
	{
		// Returns the lower-case label such as "running", not the constant name. Use name()
		// wherever valueOf must read the text back.
		return asString(m_code);
	}
}
