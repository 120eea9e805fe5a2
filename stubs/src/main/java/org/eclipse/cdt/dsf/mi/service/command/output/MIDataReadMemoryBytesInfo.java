// Stand-in for CDT's MIDataReadMemoryBytesInfo: the bytes -data-read-memory-bytes returned.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * GDB answers memory=[{begin,offset,end,contents},...]; each block's offset (hex) is relative to
 * the requested address and contents holds two hex digits per byte.
 */
public class MIDataReadMemoryBytesInfo extends MIInfo {

	private final MemoryByte[] fBlock;

	/**
	 * CDT's class also takes the requested byte count and sizes the block from it; this stub sizes
	 * it from the blocks GDB returned, so unread bytes past the last block are left out.
	 */
	public MIDataReadMemoryBytesInfo(MIOutput output) {
		super(output);
		fBlock = isError() ? new MemoryByte[0] : parse(output);
	}

	/**
	 * Places each block at its offset; bytes between blocks that GDB could not read are left
	 * unreadable (flags 0).
	 */
	private static MemoryByte[] parse(MIOutput output) {
		Object memory = output.getValue("memory"); //$NON-NLS-1$
		if (!(memory instanceof List<?>)) {
			return new MemoryByte[0];
		}
		List<?> blocks = (List<?>) memory;
		int size = 0;
		for (Object b : blocks) {
			Map<?, ?> block = (Map<?, ?>) b;
			size = Math.max(size, offset(block) + ((String) block.get("contents")).length() / 2); //$NON-NLS-1$
		}
		MemoryByte[] bytes = new MemoryByte[size];
		for (Object b : blocks) {
			Map<?, ?> block = (Map<?, ?>) b;
			String contents = (String) block.get("contents"); //$NON-NLS-1$
			int base = offset(block);
			for (int i = 0; i + 1 < contents.length(); i += 2) {
				byte value = (byte) Integer.parseInt(contents.substring(i, i + 2), 16);
				bytes[base + i / 2] = new MemoryByte(value, MemoryByte.READABLE);
			}
		}
		for (int i = 0; i < size; i++) {
			if (bytes[i] == null) {
				bytes[i] = new MemoryByte((byte) 0, (byte) 0);
			}
		}
		return bytes;
	}

	private static int offset(Map<?, ?> block) {
		Object offset = block.get("offset"); //$NON-NLS-1$
		if (!(offset instanceof String)) {
			return 0;
		}
		String text = (String) offset;
		return text.startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text); //$NON-NLS-1$
	}

	/**
	 * @return the bytes read, starting at the requested address
	 */
	public MemoryByte[] getMIMemoryBlock() {
		return fBlock;
	}
}
