/*
 * Declares four constants that carry no data.
 */
package com.fenvavio.etmetb.constants;

public enum Atom
{
    E, N, W, U
}
