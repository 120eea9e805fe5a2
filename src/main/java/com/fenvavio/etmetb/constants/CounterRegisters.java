/*
 * Lists, for each of four counters, the numbers for its reload value, enable, reload event and
 * current value; each role steps by 4 and each counter by 1.
 */
package com.fenvavio.etmetb.constants;

public enum CounterRegisters
{
    COUNTER1(0x50, 0x54, 0x58, 0x5C),
    COUNTER2(0x51, 0x55, 0x59, 0x5D),
    COUNTER3(0x52, 0x56, 0x5A, 0x5E),
    COUNTER4(0x53, 0x57, 0x5B, 0x5F);

    private int reloadValue;
    private int enable;
    private int value;
    private int reloadEvent;

    /**
     * Parameters run reloadValue, enable, reloadEvent, value, which is not the field order, so
     * COUNTER1's 0x58 is its reload event and 0x5C is its value.
     */
    private CounterRegisters(int reloadValue, int enable, int reloadEvent, int value)
    {
        this.reloadValue = reloadValue;
        this.enable = enable;
        this.reloadEvent = reloadEvent;
        this.value = value;
    }

    public int getReloadValue()
    {
        return reloadValue;
    }

    public int getReloadEvent()
    {
        return reloadEvent;
    }

    public int getEnable()
    {
        return enable;
    }

    public int getValue()
    {
        return value;
    }
}
