// Stand-in for CDT's legacy MIMemory: one row of a -data-read-memory answer.
package org.eclipse.cdt.debug.mi.core.output;

import java.util.List;
import java.util.Map;

/**
 * Made from {addr="0x..",data=["0x12345678",...]}; the words are hexadecimal with 0x or decimal.
 */
public class MIMemory {

	private final long[] fData;

	public MIMemory(Map<?, ?> row) {
		Object data = row.get("data"); //$NON-NLS-1$
		List<?> words = data instanceof List<?> ? (List<?>) data : List.of();
		fData = new long[words.size()];
		for (int i = 0; i < fData.length; i++) {
			String w = (String) words.get(i);
			fData[i] = w.startsWith("0x") ? Long.parseUnsignedLong(w.substring(2), 16) : Long.parseLong(w); //$NON-NLS-1$
		}
	}

	public long[] getData() {
		return fData;
	}
}
