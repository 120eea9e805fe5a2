/*
 * One register bit field: an inclusive bit range plus its register's byte offset.
 */
package com.fenvavio.etmetb.registers;

public interface IRegister
{
    int getStart();
    int getEnd();
    int getOffset();
}
