package com.fenvavio.etmetb.disassembler;

import com.fenvavio.etmetb.capture.IRam;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.ui.IMemento;

public class InstructionCache {
    IRam memory;

    /**
     * Example: 0x20000A37 & 0xFFFFFC00 gives 0x20000800.
     */
    private static final int mask1k = 0xffff_fc00; // aligns an address to the start of its 1k block
    private static final int blockSize = 1 << 10; // bytes per cached block
    private String TAG_INST_CACHE = "InstructionCache"; //$NON-NLS-1$
    private String TAG_MEM_BLOCK = "MemoryBlock"; //$NON-NLS-1$
    private String TAG_ADDRESS = "Address"; //$NON-NLS-1$

    /**
     * Maps the start of a 1k block to that block's bytes as read from memory.
     */
    Map<Integer, byte[]> cache = new HashMap<Integer, byte[]>();

    public InstructionCache(IRam memory) {
        this.memory = memory;
    }

    public InstructionCache(IMemento m) {
        IMemento instructionCache = m.getChild(TAG_INST_CACHE);
        if (instructionCache == null) {
            // Without saved blocks, every call to get() throws, because there is no target memory
            // to fall back on.
            memory = null; // can't use this lack of memory to fetch.
            return;
        }
        final IMemento[] blocks = instructionCache.getChildren(TAG_MEM_BLOCK);
        for (IMemento block : blocks) {
            Integer address = block.getInteger(TAG_ADDRESS);
            String data = block.getTextData();
            if (address == null || data == null) {
                continue;
            }
            byte[] parseData = decodeBytes(data);
            // A block that fails its checksum is stored as null, and get() then treats it like a
            // missing block.
            cache.put(address, parseData);
        }
    }

    /**
     * Read the 4 bytes at the given address.
     *
     * @param start
     * @return the bytes at start..start+3
     */
    public byte[] get(int start) {
        Integer aliased = Integer.valueOf(start & mask1k);
        byte[] block = this.cache.get(aliased);
        byte[] result = new byte[4];

        if (block == null) {
            if (memory == null) {
                throw new IllegalArgumentException("Unable to access address requested as it is not cached and we don't have access to target memory."); //$NON-NLS-1$
            }

            try {
                // cache this much memory
                block = memory.readWords(aliased.intValue(), blockSize / 4); // read in words, convert to bytes
            } catch (Exception e) {
                throw new IllegalArgumentException(
                    "Unable to access address requested in target memory. Address = " //$NON-NLS-1$
                        + String.format("%08x", aliased) //$NON-NLS-1$
                        + ":" + e.getMessage()); //$NON-NLS-1$
            }
            if (block != null) {
                cache.put(aliased, block);
            }
        }

        int offset = start & ~mask1k;
        // Example: offset 1022 is over 1020, so 2 bytes come from this block and 2 from the start
        // of the next.
        if (offset > blockSize - 4) {
            // we need to cater for a word straddling a boundary.
            final byte[] next1kBlock = get(aliased + blockSize);
            final int len1 = blockSize - offset;
            System.arraycopy(block, offset, result, 0, len1);
            System.arraycopy(next1kBlock, 0, result, len1, 4 - len1);
        } else {
            System.arraycopy(block, offset, result, 0, 4);
        }

        return result;
    }

    /**
     * Save the cached memory blocks.
     *
     * @param memento
     */
    public void save(IMemento memento) {
        final IMemento instructionCache = memento.createChild(TAG_INST_CACHE);
        Set<Entry<Integer, byte[]>> entrySet = this.cache.entrySet();
        for (Entry<Integer, byte[]> e : entrySet) {
            IMemento child = instructionCache.createChild(TAG_MEM_BLOCK);
            child.putInteger(TAG_ADDRESS, e.getKey());
            String entry = encodeBytes(e.getValue());
            child.putTextData(entry);
        }
    }

    public static String encodeBytes(byte[] value) {
        // Each byte is written as two hex digits, followed by a checksum byte that makes the bytes
        // sum to 0 mod 256. Example: {0x01, 0x02} gives "0102fd".
        StringBuffer ret = new StringBuffer();
        byte cs = 0;
        for (int i = 0; i < value.length; i++) {
            int i2 = value[i] & 0xFF;
            cs += value[i];
            ret.append(String.format("%02x", Integer.valueOf(i2))); //$NON-NLS-1$
        }

        ret.append(String.format("%02x", Integer.valueOf((byte) (cs * -1) & 0xFF))); //$NON-NLS-1$

        return ret.toString();
    }

    /**
     *
     * @param v
     *            string of hexadecimal bytes left 0 padded to 2 characters for each, followed by a checksum byte.
     * @return the decoded bytes, or null if the string is malformed or the checksum does not match
     */
    public static byte[] decodeBytes(String v) {
        // An odd length cannot be a sequence of whole two-digit bytes.
        if (((v.length() >> 1) << 1) != v.length()) {
            return null;
        }

        // The last two characters are the checksum, so it is not part of the result.
        byte[] ret = new byte[(v.length() >> 1) - 1];
        byte cs = 0;
        for (int i = 0; i < v.length() - 2; i += 2) {
            Integer value = Integer.parseInt(v.substring(i, i + 2), 16);
            if (value == null) {
                return null;
            }
            ret[i >> 1] = (byte) value.intValue();
            cs += ret[i >> 1];
        }
        Integer lastValue = Integer.parseInt(v.substring(v.length() - 2, v.length()), 16);
        if (lastValue == null) {
            return null;
        }

        // The sum of the data bytes plus the checksum must be 0 mod 256, as written by
        // encodeBytes.
        if ((byte) (cs + ((byte) lastValue.intValue())) != 0) {
            return null;
        }

        return ret;
    }
}
