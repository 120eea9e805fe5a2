package com.fenvavio.etmetb.registers;

import com.fenvavio.etmetb.capture.IRam;
import com.fenvavio.etmetb.decompress.Packet;

import java.io.IOException;

import org.eclipse.ui.IMemento;

/**
 * A register representation in {@link IRam} with possible operations to display
 * and decompose the programmed value.
 *
 * This class should only be used on registers that do have the same size as the
 * CPU core.
 */
public class Register<T extends IRegister> {
    /**
     * Cached copy of the register. Only refresh and the two IRam setValue methods touch the
     * device.
     */
    protected int value;

    Class<T> enumClass;
    /**
     * All constants of one enum describe one register, so every device access uses the offset of
     * the first constant.
     */
    private final T[] enumConsts;

    /**
     * Create a {@link Register} that has to be initialized by the correct value.
     *
     * This method does not do validation on the initial value. It is assumed that
     * it is validated correctly before supplied to this constructor.
     *
     * @param initialValue The initial value of the register, if any. 0 for defaults.
     */
    public Register(int initialValue, Class<T> enumClass) {
        enumConsts = enumClass.getEnumConstants();
        this.value = initialValue;
        this.enumClass = enumClass;
    }


    private static final String TAG_VALUE = "Value";

    /**
     * Loads what save() wrote: a child named after the enum's simple name, holding an integer
     * under "Value". A missing child or value throws IOException.
     */
    public Register(IMemento memento, Class<T> enumClass) throws IOException {
        enumConsts = enumClass.getEnumConstants();
        this.enumClass = enumClass;

        IMemento regMem = memento.getChild(getSimpleRegName());
        if (regMem == null) {
            throw new IOException("Can not load Register "+enumClass.toString()+" - not found.");

        }
        Integer val = regMem.getInteger(TAG_VALUE);
        if (val == null) {
            throw new IOException("Can not load Register "+enumClass.toString()+" - value not found.");
        }
        this.value = val;
    }

    /**
     * Create a {@link Register} that has value programmed in the memory of the {@link IRam}.
     *
     * @param io The {@link IRam} with the address of this register setup. The first
     *           register value will be read out from the supplied device.
     * @param baseAddr Base address to apply to all register addresses.
     */
    public Register(IRam io, int baseAddr, Class<T> enumClass) throws Exception {
        enumConsts = enumClass.getEnumConstants();
        // At least one constant is needed, because the register offset is taken from the first
        // one.
        if( enumConsts == null || enumConsts.length < 1 ) {
            throw new IllegalArgumentException("The passed enum class must have some values.");
        }
        // Reads one 32-bit word at base plus offset. For example, base 0xE0042000 with ETMSCR
        // reads 0xE0042014.
        this.value = io.read32(baseAddr + enumConsts[0].getOffset());
        this.enumClass = enumClass;
    }

    /**
     * Fetch the value of field at <code>part</code>.
     *
     * @param part Part of this register to return.
     * @return The bits from the part's start to end position, shifted down to bit 0.
     */
    public int get(T part) {
        int val = value;
        // The unsigned shift brings in zeros, so a field that reaches bit 31 is never
        // sign-extended.
        val = val >>> part.getStart();
        int mask;
        int length = part.getEnd() - part.getStart() + 1;
        // Java uses only the low 5 bits of an int shift count, so a shift by 32 would act as a
        // shift by 0 and give mask 0. A full-width field therefore takes the whole mask.
        if (length == 32) {
            mask = 0xFFFFFFFF;
        } else {
            // For example, bits 4 to 6 give length 3 and mask ~(0xFFFFFFFF<<3) = 0x7.
            mask = ~(0xFFFFFFFF<<length);
        }

        return val & mask;
    }

    /**
     * Get the value of the register.
     *
     * @return Value of the register.
     */
    public int getValue() {
        return value;
    }

    /**
     * Set the value of this register.
     *
     * This method only sets the value in this {@link Register}, the value is
     * not updated in the {@link IRam}.
     *
     * @param value New value to put into this register.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Set a part of this register, followed by writing it to the underlying
     * {@link IRam}.
     *
     * The current register value is read from the {@link IRam} first, the part is
     * then replaced and the result written back.
     *
     * @param part Register part this value corresponds to.
     * @param value New value to write.
     * @param ram IRam to use to read and write the new information to.
     * @param baseAddr Base address to apply to all offset address values.
     * @throws Exception
     */
    public void setValue(T part, int value, IRam ram, int baseAddr) throws Exception {
        // The device is read first, so the other fields keep their current hardware bits rather
        // than the cached ones.
        this.value = ram.read32(baseAddr + enumConsts[0].getOffset());
        setValueDelayed(part, value);
        // This writes and then reads back, so the cache ends up holding what the device reports.
        setValue(ram, baseAddr);
    }

    /**
     * Refresh this register by reading out the values again.
     */
    public void refresh(IRam ram, int baseAddr) throws Exception {
        this.value = ram.read32(baseAddr + enumConsts[0].getOffset());
    }

    /**
     * Only set the supplied value into this register.
     *
     * Note! The value is not written to the {@link IRam}.
     *
     * @param part Part to set to the supplied value
     * @param value New value to write.
     */
    public void setValueDelayed(T part, int value) {
        int currentValue = this.value;

        // The width is end - start + 1. Source bits 0 to width-1 are placed into the field's
        // positions in the current value, and the other bits are kept.
        this.value = Packet.copyBits(value, 0, (part.getEnd() - part.getStart() + 1) - 1, currentValue, part.getStart(), part.getEnd());
    }

    /**
     * Set the value at <code>io</code> with the current value and read out the
     * new value.
     * @param io Device to read and write of this register to.
     */
    public void setValue(IRam io, int baseAddr) throws Exception {
        io.write32(baseAddr + enumConsts[0].getOffset(), this.value);

        // Re-read the value that we just wrote, what have we written?
        this.value = io.read32(baseAddr + enumConsts[0].getOffset());
    }

    /**
     * Get a string showing the fields of this register and their
     * values in binary and hexadecimal.
     */
    public String getDetails() {
        StringBuffer result = new StringBuffer();

        // This is null only when enumClass is not an enum type.
        T[] parts = enumClass.getEnumConstants();
        if( parts != null ) {
            result.append("Register");
            result.append(": ");
            result.append(enumClass.getSimpleName());
            result.append('\n');
            for (T currentField : parts) {
                result.append(currentField.toString());
                result.append(" : ");
                int rep = get(currentField);
                // Binary output drops leading zeros, so a 3-bit field holding 1 prints "1 (0x1)".
                result.append(Integer.toBinaryString(rep));
                result.append(" (0x");
                result.append(Integer.toHexString(rep).toUpperCase());
                result.append(")");
                result.append('\n');
            }
        } else {
            result.append("Undefined data structure - should pass an enum implementing IRegister\n");
        }
        return result.toString();
    }

    public boolean save(IMemento memento) {
        // The child name must match the one the memento constructor looks up, or the saved value
        // cannot be loaded again.
        String regName = getSimpleRegName();
        if( regName != null ) {
            IMemento regMem = memento.createChild(regName);
            regMem.putInteger(TAG_VALUE, value);
        } else {
            // Reached only when the class text has no dot or ends with a dot.
            throw new IllegalStateException("Unable to parse the name of the register to save."+enumClass.toString());
        }
        return true;
    }

    private String getSimpleRegName() {
        String regName = null;
        // Class.toString adds a "class " or "interface " prefix. Keeping only the text after the
        // last dot drops both the prefix and the package, e.g. "ETMCR".
        String fullValue = enumClass.toString();
        int lastDot = fullValue.lastIndexOf('.');
        if( lastDot >= 0 && lastDot < fullValue.length() - 1 ) {
            regName = fullValue.substring(lastDot+1).trim();
        }
        return regName;
    }


    /**
     * Checks the equality of the value and type of two Register's.
     *
     * @param other Other Register to compare the specified value to
     * @return true if this Register type,value is the same as the supplied object's type and value
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Register) {
            // Only the runtime class and the value are compared, not enumClass.
            if (this.getClass() != other.getClass()) {
                return false;
            } else if (this.getValue() != ((Register) other).getValue()) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        // Uses the same two inputs as equals, so equal registers have equal hash codes.
        return 31*this.getClass().hashCode() + this.getValue();
    }

    /**
     * @return Current details on this register bit fields and value.
     */
    @Override
    public String toString() {
        return getDetails();
    }

}
