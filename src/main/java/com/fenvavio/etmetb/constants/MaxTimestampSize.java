/*
 * Declares the two timestamp widths as plain constants; no bit count is stored, only the names.
 */
package com.fenvavio.etmetb.constants;

public enum MaxTimestampSize
{
    BITS_48, BITS_64
}
