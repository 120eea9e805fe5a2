// Stand-in for CDT's ICommandResult: marks the result of a debugger command.
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandResult {
}
