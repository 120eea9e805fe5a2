// Stand-in for CDT's MIDataDisassembleInfo: the instructions -data-disassemble returned.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;

/**
 * GDB answers asm_insns=[...]: in mode 0 (and 2) a list of instruction tuples; in the mixed modes
 * a list of src_and_asm_line={line,file,fullname,line_asm_insn=[tuples]}.
 */
public class MIDataDisassembleInfo extends MIInfo {

	private final IMixedInstruction[] fMixed;

	public MIDataDisassembleInfo(MIOutput output) {
		super(output);
		fMixed = isError() ? new IMixedInstruction[0] : parse(output);
	}

	private static IMixedInstruction[] parse(MIOutput output) {
		List<IMixedInstruction> mixed = new ArrayList<IMixedInstruction>();
		List<IInstruction> plain = new ArrayList<IInstruction>();
		Object insns = output.getValue("asm_insns"); //$NON-NLS-1$
		if (insns instanceof List<?>) {
			for (Object o : (List<?>) insns) {
				Map<?, ?> element = (Map<?, ?>) o;
				Object line = element.get("src_and_asm_line"); //$NON-NLS-1$
				if (line instanceof Map<?, ?>) {
					mixed.add(sourceLine((Map<?, ?>) line));
				} else {
					plain.add(new MIInstruction(element));
				}
			}
		}
		if (!plain.isEmpty() || mixed.isEmpty()) {
			// No source: one entry without file or line.
			mixed.add(0, new MIMixedInstruction("", -1, plain.toArray(new IInstruction[0]))); //$NON-NLS-1$
		}
		return mixed.toArray(new IMixedInstruction[0]);
	}

	private static IMixedInstruction sourceLine(Map<?, ?> line) {
		Object file = line.get("file"); //$NON-NLS-1$
		if (!(file instanceof String)) {
			file = line.get("fullname"); //$NON-NLS-1$
		}
		Object number = line.get("line"); //$NON-NLS-1$
		List<IInstruction> instructions = new ArrayList<IInstruction>();
		Object insns = line.get("line_asm_insn"); //$NON-NLS-1$
		if (insns instanceof List<?>) {
			for (Object o : (List<?>) insns) {
				instructions.add(new MIInstruction((Map<?, ?>) o));
			}
		}
		return new MIMixedInstruction(file instanceof String ? (String) file : "", //$NON-NLS-1$
				number instanceof String ? Integer.parseInt((String) number) : -1,
				instructions.toArray(new IInstruction[0]));
	}

	/**
	 * @return every instruction of the answer, in order, whatever the mode
	 */
	public IInstruction[] getMIAssemblyCode() {
		List<IInstruction> all = new ArrayList<IInstruction>();
		for (IMixedInstruction m : fMixed) {
			for (IInstruction i : m.getInstructions()) {
				all.add(i);
			}
		}
		return all.toArray(new IInstruction[0]);
	}

	/**
	 * @return the source lines with their instructions; without source, one entry with file ""
	 *         and line -1 holding every instruction
	 */
	public IMixedInstruction[] getMIMixedCode() {
		return fMixed;
	}
}
