/*
 * Maps each exception kind to a numeric code; codes 2 and 3 have no constant, and nothing converts
 * a code back to a constant.
 */
package com.fenvavio.etmetb.constants;

public enum EeeFieldEncoding
{
    AddressDefined(0),
    IRQ(1),
    Jazelle(4),
    FIQ(5),
    AsyncDataAbort(6),
    Debug(7);

    private EeeFieldEncoding(int field)
    {
        this.field = field;
    }

    public int getType()
    {
        return field;
    }

    private int field;
}
