/*
 * Decrypts a framed private segment by checking its length, magic bytes, version and embedded uid,
 * then AES-GCM decrypting the rest. Checks before decryption fail with ApiException code
 * "bad_blob".
 */
package com.talvetro.app.data

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 私有段解密（段字节为 [MA][v=1] + uid_tag(8) + nonce(12) + AES-GCM 密文+16 值）。
 * 帧布局 HEADER=23 / TAG=16。
 */
object AlbumCrypto {
    /**
     * The header is 2 magic bytes, 1 version byte, an 8-byte uid and a 12-byte nonce: 2+1+8+12 =
     * 23.
     */
    private const val HEADER = 23
    private const val TAG = 16

    /**
     * 解密私有段。
     *
     * @param container 帧容器字节
     * @param keyHex 访问密钥（hex）
     * @param expectUid 期望帧内 uid 匹配
     */
    fun decrypt(container: ByteArray, keyHex: String, expectUid: String): ByteArray {
        // The frame must hold at least one ciphertext byte beyond the 16-byte tag, so 40 bytes is
        // rejected and 41 is accepted.
        if (container.size <= HEADER + TAG) throw ApiException("bad_blob", "密文长度不对")
        if (container[0] != 0x4D.toByte() || container[1] != 0x41.toByte())
            throw ApiException("bad_blob", "不是本方案的密文")
        if (container[2] != 0x01.toByte()) throw ApiException("bad_blob", "密文版本不支持")
        // The uid is rendered as 16 lowercase hex characters, so expectUid must match case
        // exactly.
        val uid = container.copyOfRange(3, 11).joinToString("") { "%02x".format(it) }
        if (uid != expectUid) throw ApiException("bad_blob", "密文与请求的图片不匹配")
        val nonce = container.copyOfRange(11, HEADER)
        val ct = container.copyOfRange(HEADER, container.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(hexToBytes(keyHex), "AES"),
            GCMParameterSpec(128, nonce),
        )
        return cipher.doFinal(ct) // 密钥错/内容被篡改抛 AEADBadTagException
    }

    private fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "密钥长度不是偶数" }
        // Each pair of hex characters becomes one byte, so a 64-character key yields a 32-byte AES
        // key.
        return ByteArray(hex.length / 2) { i ->
            ((Character.digit(hex[i * 2], 16) shl 4) or
                Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
    }
}
