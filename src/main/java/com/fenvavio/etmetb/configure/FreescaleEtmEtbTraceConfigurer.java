package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.configure.coresight.TraceFunnelCoreSightComponenet;
import com.fenvavio.etmetb.constants.freescale.MemoryMap;
import com.fenvavio.etmetb.manager.EtbProjectDetails;
import com.fenvavio.etmetb.registers.Register;
import com.fenvavio.etmetb.registers.freescale.MCM_ETBCC;

import org.eclipse.ui.IMemento;

/**
 * The FreescaleEtmEtbTraceConfigurer is a special trace configurer because on the Freescale, we must
 * configure the trace funnel before we can configure the ETM/ETB.
 */
public class FreescaleEtmEtbTraceConfigurer extends EtmEtbTraceConfigurer{

    protected TraceFunnelCoreSightComponenet mTraceFunnel;

    /**
     * Construction fails when the project features give no trace funnel, so program() can use
     * mTraceFunnel without a null check.
     */
    public FreescaleEtmEtbTraceConfigurer(EtbProjectDetails details, IRam memory, IMemento memento) throws Exception {
        super(details, memory, memento);
        mTraceFunnel = details.getFeatures().getTraceFunnelCoreSightComponenet();
        if(mTraceFunnel == null){
            throw new IllegalStateException("Unable to access the Trace Funnel");
        }   
    }

    public FreescaleEtmEtbTraceConfigurer(EtbProjectDetails details, IRam memory) throws Exception {
        super(details, memory);
        mTraceFunnel = details.getFeatures().getTraceFunnelCoreSightComponenet();
        if(mTraceFunnel == null){
            throw new IllegalStateException("Unable to access the Trace Funnel");
        }   
    }

    @Override
    public void program(IRam memory) throws Exception {
        // disable the etm to tpiu before configureing the etm/etb
        disableEtmToTPIU(memory);

        // configure the trace funnel to connect the etm/etb to the tpiu.
        mTraceFunnel.enableFunnelPort(0);
        // Only funnel port 0 is enabled. The funnel is programmed before the ETM so that the path
        // to the TPIU is set first.
        mTraceFunnel.program();

        // calls the default etm trace config program
        fConfigureETM.program(memory);
    }

    protected void disableEtmToTPIU(IRam memory) throws Exception{
        // The four fields are staged with setValueDelayed and reach the MCM address in the single
        // setValue write below.
        Register<MCM_ETBCC> etbcc = new Register<MCM_ETBCC>(0, MCM_ETBCC.class);
        etbcc.setValueDelayed(MCM_ETBCC.ETDIS, 1);
        etbcc.setValueDelayed(MCM_ETBCC.ITDIS, 1);
        etbcc.setValueDelayed(MCM_ETBCC.RLRQ, 0);
        etbcc.setValueDelayed(MCM_ETBCC.RSPT, 0);
        // update the register once
        etbcc.setValue(memory, MemoryMap.MCM.getAddress());
    }

}
