package com.galvedex.print.barcode;

/**
 * Hints a caller may hand a decoder; the Aztec decoder takes none.
 */
public enum DecodeHintType {
}
