/*
 * Exposes a field as a RegisterPart, which checks and extracts its bit range.
 */
package com.fenvavio.etmetb.registers;

public interface IRegisterOld
{
	RegisterPart getPart();
}
