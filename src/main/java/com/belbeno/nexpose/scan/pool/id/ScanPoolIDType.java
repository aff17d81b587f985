/*
 * Lists the kinds of scan pool ID, each paired with a fixed integer code. toInteger and
 * fromInteger convert between a constant and its code, and ScanPoolID orders IDs by that code.
 */
package com.belbeno.nexpose.scan.pool.id;

import java.util.NoSuchElementException;

/**
 * Contains an enumeration of different message id types.
 *
 */
public enum ScanPoolIDType {
    CONSOLE_ID(0),
    ENGINE_ID(1),
    MESSAGE_ID(2),
    TASK_ID(3);

    //
    //
    // Public API

    public int toInteger() {
        return m_integer;
    }

    public static ScanPoolIDType fromInteger(int i) {
        for (ScanPoolIDType type : ScanPoolIDType.values()) {
            if (type.toInteger() == i) {
                return type;
            }
        }
        // The lookup is a linear search; a code with no constant, such as 4, throws
        // NoSuchElementException.
        throw new NoSuchElementException();
    }

    //
    //
    // Private Data

    private final int m_integer;

    //
    //
    // Enum Constructor

    private ScanPoolIDType(int integer) {
        m_integer = integer;
    }
}
