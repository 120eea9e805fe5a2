// Stand-in for CDT's legacy MIDataReadMemoryInfo: the rows of a -data-read-memory answer.
package org.eclipse.cdt.debug.mi.core.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataReadMemoryInfo extends MIInfo {

	private final MIMemory[] fMemories;

	public MIDataReadMemoryInfo(MIOutput output) {
		super(output);
		List<MIMemory> rows = new ArrayList<MIMemory>();
		Object memory = output.getValue("memory"); //$NON-NLS-1$
		if (memory instanceof List<?>) {
			for (Object row : (List<?>) memory) {
				rows.add(new MIMemory((Map<?, ?>) row));
			}
		}
		fMemories = rows.toArray(new MIMemory[0]);
	}

	public MIMemory[] getMemories() {
		return fMemories;
	}
}
