/*
 * Declares the two text encodings GBK and UTF8 as enum constants.
 */
package com.tellarix.qbxs.util;

public enum TextEncoding {
    GBK, UTF8
}
