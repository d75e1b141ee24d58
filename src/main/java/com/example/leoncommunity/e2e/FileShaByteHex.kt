package com.example.leoncommunity.e2e

/** Formats one digest byte as a two-digit lowercase hex pair. */
private object FileShaByteHex : (Byte) -> CharSequence {
    /**
     * Byte is signed, but %x prints it unsigned: -1 gives "ff", 10 gives "0a".
     */
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
