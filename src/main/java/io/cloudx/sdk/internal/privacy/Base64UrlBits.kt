/*
 * Turns each character into its six-bit alphabet index up front, then reads fields bit by bit
 * across character boundaries.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Big-endian bit fields of an unpadded base64url string, the encoding of IAB TCF and GPP
 * segments. A character outside the alphabet or a read past the end throws
 * IllegalArgumentException.
 */
internal class Base64UrlBits(encoded: String) {

    private val sextets = IntArray(encoded.length) { i ->
        ALPHABET.indexOf(encoded[i]).also { require(it >= 0) { "Not base64url: '${encoded[i]}'" } }
    }

    fun int(offset: Int, length: Int): Int {
        require(offset >= 0 && offset + length <= sextets.size * 6) { "Field past the end at $offset" }
        var value = 0
        for (i in offset until offset + length) {
            // Bit i lives in sextet i / 6, at position 5 - i % 6 from the right. For example, 'C'
            // is index 2, 000010, so int(0, 6) is 2.
            value = (value shl 1) or ((sextets[i / 6] shr (5 - i % 6)) and 1)
        }
        return value
    }

    fun bool(offset: Int): Boolean = int(offset, 1) == 1

    private companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    }
}
