/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvavio.etmetb.configure.freescale;

public class McmFreescaleComponent
{
}
