/*
 * Attaches a human-readable description to each reason, returned by getDesc.
 */
package com.fenvavio.etmetb.constants;

public enum ISyncReason
{
    PERIODIC_I_SYNC("Periodic I-sync"),
    TRACING_ENABLED("Tracing enabled"),
    TRACING_RESTART_AFTER_OVERFLOW("Tracing restarted after overflow"),
    ARM_PROC_EXITED_FROM_DEBUG("ARM processor has exited from debug state");

    private String desc;

    private ISyncReason(String aDesc)
    {
        desc = aDesc;
    }

    public String getDesc()
    {
        return desc;
    }
}
