/*
 * Reads the current on/off value of a workbench command through the workbench command service.
 */
package com.fenvavio.etmetb.util;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.RegistryToggleState;

//------------------------------------------------------------------------------
public class CommandHelper {
//------------------------------------------------------------------------------
  private CommandHelper() {
    // Non-instantiable class
  }

  /**
   * The command must have a state registered under the toggle-state id, and that state must hold a
   * Boolean, or the lookup or the cast fails.
   */
  public static Boolean  getStateFromCommand(String commandId) {
    final ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
        final Command cmd = service.getCommand(commandId);
        final State state = cmd.getState(RegistryToggleState.STATE_ID);
        return (Boolean) state.getValue();

  }

}
