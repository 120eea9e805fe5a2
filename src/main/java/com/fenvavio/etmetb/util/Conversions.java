package com.fenvavio.etmetb.util;

//------------------------------------------------------------------------------
public class Conversions {
//------------------------------------------------------------------------------

  private Conversions() {
    // prevent instantiation
  }
  
  /**
   * Place an int into an exisiting byte array (little endian)
   *
   * @param data value to store
   * @param output byte array large enough to hold the data
   * @param index position of the first byte to write
   * @return number of bytes written
   */
  static public int int2bytes(int data, byte[] output, int index) {
    // Writes four bytes at index..index+3, low byte first. For example, 0x12345678 becomes 78 56
    // 34 12.
    output[index++] = (byte)(data&0xff);
    // The signed shift is harmless because each byte is masked to 0xff.
    data >>= 8;
    output[index++] = (byte)(data&0xff);
    data >>= 8;
    output[index++] = (byte)(data&0xff);
    data >>= 8;
    output[index++] = (byte)(data&0xff);
    return 4;
  }


  /**
   * Extract an int from a byte buffer (little endian)
   *
   * @param buffer source bytes
   * @param offset position of the first byte
   * @return integer
   */
  static public int bytes2int(byte[] buffer, int offset) {
    // Masking each byte stops sign extension. Bytes 78 56 34 12 give 0x12345678.
    return  ((buffer[offset + 3] & 0xff) << 24) |
            ((buffer[offset + 2] & 0xff) << 16) |
            ((buffer[offset + 1] & 0xff) << 8) |
             (buffer[offset] & 0xff);
  }
}
