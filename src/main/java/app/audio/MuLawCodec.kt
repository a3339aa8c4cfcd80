/*
 * Converts 16-bit PCM samples to G.711 μ-law bytes and back, one byte per sample in both
 * directions. Encoding clips, biases and finds the segment of each sample, and decoding reverses
 * those steps.
 */
package app.audio

/**
 * Simple-ish G.711 μ-law codec for 16-bit PCM samples.
 */
object MuLawCodec {
    fun encodeMuLaw(pcm: ShortArray): ByteArray {
        val u8 = ByteArray(pcm.size)
        for (i in pcm.indices) {
            var sample = pcm[i].toInt()
            // For a negative Int the arithmetic shift keeps the sign bits, so masking with 0x80
            // gives 0x80 for negative samples and 0 otherwise.
            val sign = (sample shr 8) and 0x80
            if (sign != 0) sample = -sample
            // The magnitude is clipped to 32635 so that adding the 0x84 (132) bias cannot overflow
            // past bit 14.
            if (sample > 32635) sample = 32635
            sample += 0x84

            var exponent = 7
            var expMask = 0x4000
            // The exponent is the position of the highest set bit from bit 14 down to bit 7.
            // Example: 1000 + 132 = 1132 has bit 10 set, which gives exponent 3.
            while ((sample and expMask) == 0 && exponent > 0) {
                exponent--
                expMask = expMask shr 1
            }
            // Continuing the example, 1132 shr 6 = 17, and masking with 0x0F gives a mantissa of
            // 1.
            val mantissa = (sample shr (if (exponent == 0) 3 else exponent + 3)) and 0x0F
            // In the example, 0x30 or 1 = 0x31, which is inverted to 0xCE.
            val muLawByte = (sign or (exponent shl 4) or mantissa).inv() and 0xFF
            u8[i] = muLawByte.toByte()
        }
        return u8
    }

    fun decodeMuLaw(u8: ByteArray): ShortArray {
        val out = ShortArray(u8.size)
        for (i in u8.indices) {
            // Inverting the sign-extended byte restores the stored bits: 0xCE is -50 as a byte,
            // and its inverse is 0x31.
            val ulaw = u8[i].toInt().inv()
            val t = ((ulaw and 0x0F) shl 3) + 0x84
            val value = t shl ((ulaw and 0x70) shr 4)
            // For 0x31, t = 8 + 132 = 140, shifted by 3 gives 1120, and removing the bias yields
            // 988 for the original 1000.
            out[i] = if ((ulaw and 0x80) != 0) (0x84 - value).toShort() else (value - 0x84).toShort()
        }
        return out
    }
}
