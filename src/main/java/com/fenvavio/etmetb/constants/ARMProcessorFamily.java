/*
 * Pairs each processor family with a readable description and a numeric code; ELSEWHERE takes 0xf
 * rather than continuing 0 to 3, and nothing maps a code back to a constant.
 */
package com.fenvavio.etmetb.constants;

public enum ARMProcessorFamily
{
    ARM7("ARM7", 0),
    ARM9("ARM9", 1),
    ARM10("ARM10", 2),
    ARM11("ARM11", 3),
    ELSEWHERE("Processor family is defined elsewhere", 0xf);
    private final String desc;
    private final int code;

    private ARMProcessorFamily(String d, int c)
    {
        desc = d;
        code = c;
    }

    public int code()
    {
        return code;
    }

    public String description()
    {
        return desc;
    }
}
