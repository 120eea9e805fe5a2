/*
 * Pairs each major architecture with a description and a code one below its version number, with
 * -1 for UNRECOGNISED; setData writes a single static field shared by all constants.
 */
package com.fenvavio.etmetb.constants;

public enum EtmMajorArch {

    ETMv1("ETMv1", 0), ETMv2("ETMv2", 1), ETMv3("ETMv3", 2), UNRECOGNISED("Unrecognised",
            -1);
    String desc;
    int code;
    static String data;

    private EtmMajorArch(String desc, int code) {
        this.desc = desc;
        this.code = code;
    }

    public int code() {
        return code;
    }

    public String description() {
        return desc;
    }

    public static void setData(String aString) {
        data = aString;
    }
}
