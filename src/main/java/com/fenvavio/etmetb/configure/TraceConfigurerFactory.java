package com.fenvavio.etmetb.configure;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.manager.EtbProjectDetails;

import org.eclipse.ui.IMemento;

public class TraceConfigurerFactory {

    /**
     * Creates the appropriate {@link TraceConfigurer} object based upon the current target selected for the project.
     */
    public static TraceConfigurer getTraceConfig( EtbProjectDetails details, IRam memory ) throws Exception {
        // GENERIC and NXP M3/M4 get plain ETM/ETB. NXP_M0_PLUS and FREESCALE_M0_PLUS get MTB
        // variants. FREESCALE M3/M4 get the funnel-aware ETM/ETB configurer.
        switch( details.getFeatures().getTarget() ) {

        case GENERIC_M3:
        case GENERIC_M4:
        case NXP_M3:
        case NXP_M4:
            return new EtmEtbTraceConfigurer( details, memory );
            
        case NXP_M0_PLUS:
            return new NxpMtbTraceConfigurer(details, memory);
        case FREESCALE_M3:
        case FREESCALE_M4:
            return new FreescaleEtmEtbTraceConfigurer( details, memory );
        case FREESCALE_M0_PLUS:
            return new MtbTraceConfigurer( details, memory );           
        default:
            throw new IllegalStateException( "Unsupported target detected when creating configurator" );
        }
    }

    /**
     * Creates the appropriate {@link TraceConfigurer} object based upon the current target selected for the project.
     * 
     * @param memento
     *            - used to persist user input
     */
    public static TraceConfigurer getTraceConfig( EtbProjectDetails details, IRam memory, IMemento memento ) throws Exception {
        // This memento variant covers fewer targets. NXP_M0_PLUS and FREESCALE M3/M4 reach the
        // default branch and throw here.
        switch( details.getFeatures().getTarget() ) {

        case GENERIC_M3:
        case GENERIC_M4:
        case NXP_M3:
        case NXP_M4:
            return new EtmEtbTraceConfigurer( details, memory, memento );
        case FREESCALE_M0_PLUS:
            return new MtbTraceConfigurer(details, memory, memento);
        default:
            throw new IllegalStateException( "Unsupported target detected when creating configurator" );
        }
    }

    /**
     * The factory offers only static methods and is never instantiated.
     */
    private TraceConfigurerFactory() {

    }
}
