// Tiny PNG encoder for the stand-in servers' solid-colour images (IHDR, one IDAT, IEND), no AWT.
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object Png {
    /** `#RRGGBB` → 0xRRGGBB */
    fun color(hex: String): Int = hex.removePrefix("#").toInt(16)

    /** An 8-bit RGB PNG of [w]×[h] filled with [rgb]. */
    fun solid(w: Int, h: Int, rgb: Int): ByteArray {
        // Each scanline is filter byte 0 followed by the pixels.
        val row = ByteArray(1 + w * 3)
        for (x in 0 until w) {
            row[1 + x * 3] = (rgb shr 16).toByte()
            row[2 + x * 3] = (rgb shr 8).toByte()
            row[3 + x * 3] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z -> repeat(h) { z.write(row) } }
        val ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h)
            .put(8).put(2).put(0).put(0).put(0) // depth 8, RGB, deflate, no filter, no interlace
            .array()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        chunk(out, "IHDR", ihdr)
        chunk(out, "IDAT", pixels.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(t); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(t)
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
