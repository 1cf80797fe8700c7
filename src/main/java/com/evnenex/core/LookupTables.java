/*
 * Shared constant byte and int tables, reachable as static members through this interface.
 */
package com.evnenex.core;

public interface LookupTables {
    static final byte[] keyCodes = new byte[]{'\u0013', 32, 8, '\u0010', 3};
    static final int[] keyMapping = new int[]{-6, -7, -21, -22, 21, 22, -233, -202, -203, 105, 106, -10, -11};
    static final byte[] charMap = new byte[]{126, 33, 64, 35};
}
