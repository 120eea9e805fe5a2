package com.fenvavio.etmetb.util;

//------------------------------------------------------------------------------
public class GrayEncoding {
//------------------------------------------------------------------------------

  // Logical Operations on Gray encoded numbers {

  public static long grayEncode(long value) {
    // Example: 5 (101) becomes 101 ^ 010 = 111, which is 7.
    value ^= value >>> 1;
    return value;
  }

  public static long grayDecode(long value) {
    long mask = value;

    // The unsigned shift makes the loop end for negative values too. Example: 7 (111) gives 111 ^
    // 011 ^ 001 = 101, which is 5.
    while((mask >>>= 1) != 0) {
      value ^= mask;
    }
    return value;
  }

  // Logical Operations on Gray encoded numbers }

}
