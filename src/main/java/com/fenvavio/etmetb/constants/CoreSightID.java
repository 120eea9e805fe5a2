/*
 * Lists known components with the five identification values that ManagementRegisters can decode,
 * so a register set read from memory can be matched to an entry by comparing getter results pair
 * by pair. Each value is set once in the constructor through a private setter and is only read
 * afterwards.
 */
package com.fenvavio.etmetb.constants;

public enum CoreSightID
{
    /**
     * Arguments run device type, part number, designer code, continuation, component class,
     * matching getDeviceType, getPartNumber, getJepID, getJepContinuation and getComponentClass on
     * ManagementRegisters.
     */
    ETM_M4(0x13, 0x925, 0x3B, 0x4, 0x9),
    ETM_M3(0x13, 0x924, 0x3B, 0x4, 0x9),
    DWTv6(0x0, 0xA, 0x3B, 0x4, 0xE),
    DWTv7(0x0, 0x2, 0x3B, 0x4, 0xE),
    /**
     * Device type 0x31 equals fDevID in FreescaleMtbMR, and MTB_DWT's 0x4 equals fDevId in
     * FreescaleMtbDwtMR.
     */
    MTB(0x31, 0x932, 0x3B, 0x4, 0x9),
    MTB_DWT(0x4, 0x0, 0xE, 0x0, 0x9),
	CSITM (0x43, 0x1, 0x3B, 0x4, 0xE),
    CSETB(0x21, 0x907, 0x3B, 0x4, 0x9);

    private int fDeviceType;
    private int fPartNumber;
    private int fDesignerJep;
    private int fJepContinuation;
    private int fComponentClass;

	CoreSightID(int deviceType, int partNumber, int designerJep,
			int jepContinuation, int componentClass) {
        setfDeviceType(deviceType);
        setfPartNumber(partNumber);
        setfDesignerJep(designerJep);
        setfJepContinuation(jepContinuation);
        setfComponentClass(componentClass);
    }

    public int getDeviceType()
    {
        return fDeviceType;
    }

    private void setfDeviceType(int fDeviceType)
    {
        this.fDeviceType = fDeviceType;
    }

    public int getPartNumber()
    {
        return fPartNumber;
    }

    private void setfPartNumber(int fPartNumber)
    {
        this.fPartNumber = fPartNumber;
    }

    public int getDesignerJep()
    {
        return fDesignerJep;
    }

    private void setfDesignerJep(int fDesignerJep)
    {
        this.fDesignerJep = fDesignerJep;
    }

    public int getJepContinuation()
    {
        return fJepContinuation;
    }

    private void setfJepContinuation(int fJepContinuation)
    {
        this.fJepContinuation = fJepContinuation;
    }

    public int getComponentClass()
    {
        return fComponentClass;
    }

    private void setfComponentClass(int fComponentClass)
    {
        this.fComponentClass = fComponentClass;
    }
}
