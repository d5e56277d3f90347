/*
 * Checks AlbumCrypto.decrypt against containers sealed here in the server's layout. Intact
 * containers round-trip, even a one-byte plaintext. A too-short container, wrong magic, wrong
 * version or a uid for another image is refused with code bad_blob and a message. A wrong key or a
 * changed ciphertext byte fails GCM authentication instead.
 */
package com.talvetro.app.data

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AlbumCryptoTest {
    /**
     * decrypt takes the key as hex text, so calls pass keyHex.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val keyHex = hex(key)
    private val uid = "0123456789abcdef"

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** 'M','A', version, uid (8 bytes), nonce (12), AES-GCM ciphertext + tag: the server's layout. */
    private fun seal(plain: ByteArray, head: ByteArray = byteArrayOf(0x4D, 0x41, 1), id: String = uid): ByteArray {
        // A fixed nonce makes each seal of the same input identical.
        val nonce = ByteArray(12) { (it * 7).toByte() }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Each pair of hex digits in the 16-character uid becomes one byte, giving 8 bytes: "01" →
        // 0x01, "23" → 0x23 and so on.
        val uidBytes = ByteArray(8) { id.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return head + uidBytes + nonce + c.doFinal(plain)
    }

    private fun rejected(message: String, container: ByteArray, expectUid: String = uid) {
        val e = assertThrows(ApiException::class.java) { AlbumCrypto.decrypt(container, keyHex, expectUid) }
        assertEquals("bad_blob" to message, e.code to e.message)
    }

    @Test
    fun decryptsOnlyAnIntactContainerForTheRequestedImage() {
        val plain = "RIFF-webp-bytes".toByteArray()
        assertArrayEquals(plain, AlbumCrypto.decrypt(seal(plain), keyHex, uid))
        assertArrayEquals(byteArrayOf(9), AlbumCrypto.decrypt(seal(byteArrayOf(9)), keyHex, uid))

        // An empty plaintext gives 3 + 8 + 12 + a 16-byte tag = 39 bytes, which decrypt rejects as
        // the wrong length, while the 1-byte case above (40 bytes) passes.
        rejected("密文长度不对", seal(ByteArray(0)))
        rejected("不是本方案的密文", seal(plain, byteArrayOf(0x4D, 0x42, 1)))
        rejected("密文版本不支持", seal(plain, byteArrayOf(0x4D, 0x41, 2)))
        rejected("密文与请求的图片不匹配", seal(plain), expectUid = "fedcba9876543210")

        // Changes only the first key byte.
        val otherKey = "ff" + keyHex.drop(2)
        assertThrows(AEADBadTagException::class.java) { AlbumCrypto.decrypt(seal(plain), otherKey, uid) }
        // Byte 30 lies in the ciphertext, which starts at offset 23 after the 3 + 8 + 12 header
        // bytes, so the tag check fails.
        val tampered = seal(plain).also { it[30] = (it[30] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { AlbumCrypto.decrypt(tampered, keyHex, uid) }
    }
}
