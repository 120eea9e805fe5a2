/*
 * Declares four instruction set constants that carry no data.
 */
package com.fenvavio.etmetb.constants;

public enum InstructionSet
{
    ARM, THUMB, THUMBEE, JAZELLE
}
