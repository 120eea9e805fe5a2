package com.fenvavio.etmetb.handlers;

import com.fenvavio.etmetb.views.EtbView;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Handler to switch to link instruction view to instruction
 */
public class LinkETBViewsHandler extends AbstractHandler implements IElementUpdater {

    /* Next link state, indexed by current state (bit 1: packet to instruction, bit 0: instruction to packet) */
    private static final int nextState[] =     { 2 , 0 , 3 , 1};
    /**
     * Static, so it is shared by every instance of this handler. It also picks the icon in
     * updateElement, so it must stay within 0..3.
     */
    private static int currentState = 0;
    private static String[] icons = { "icons/link_pack2inst_s0.gif",
                                      "icons/link_pack2inst_s1.gif",
                                      "icons/link_pack2inst_s2.gif",
                                      "icons/link_pack2inst_s3.gif" };

    /**
     * The constructor.
     */
    public LinkETBViewsHandler() {
    }

    /**
     * The command has been executed.
     *
     * @param event
     *            the object giving information about the command
     *            being executed
     * @return the result of executing the command. Must be<code>null</code>
     * @throws ExecutionException
     *             if an exception occurred during execution
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IWorkbenchPart part = HandlerUtil.getActivePart(event);
        if ((part instanceof EtbView) == false) {
            return null;
        }
        EtbView etbView = (EtbView)part;
        // Packs the view's two link flags into a state index. Each press steps 0 -> 2 -> 3 -> 1 ->
        // 0, that is off, packet to instruction, both, instruction to packet, then off again.
        int index = (etbView.isLinkPacket2Instruction()?2:0) + (etbView.isLinkInstruction2Packet()?1:0);
        currentState = nextState[index];
        etbView.setLinkPacket2Instruction((currentState & 2) != 0);
        etbView.setLinkInstruction2Packet((currentState & 1) != 0);
        ICommandService commandService = etbView.getSite().getService(ICommandService.class);
        // Makes the framework call updateElement, so the toolbar icon matches the new
        // currentState.
        commandService.refreshElements(event.getCommand().getId(), null);
        return null;
    }

    /**
     * Shows the icon for the state set by the most recent execute.
     */
    public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
        element.setIcon(AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.etmetb", icons[currentState]));
    }
}
