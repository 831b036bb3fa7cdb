/*
 * Reads a text channel value out of an APK's signing block. findEocd locates the ZIP
 * end-of-central-directory record, and readChannel follows its central-directory offset back to
 * the block footer, checks the magic, then walks the block's length-prefixed ID/value pairs. A
 * missing record, wrong magic or any exception gives null, and if the ID appears more than once,
 * the last valid value wins.
 */
package ru.valvotra.vpn.util

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ApkChannelReader {

    private const val EOCD_SIGNATURE = 0x06054b50
    private const val APK_SIG_BLOCK_MAGIC = "APK Sig Block 42"
    private const val CUSTOM_CHANNEL_ID = 1901677909

    fun readChannel(apkPath: String): String? = try {
        RandomAccessFile(apkPath, "r").use { file ->
            val eocdOffset = findEocd(file) ?: return null

            // central directory offset: bytes [eocdOffset+16 .. +20) as u32 LE
            file.seek(eocdOffset + 16)
            val intBuf = ByteArray(4)
            file.readFully(intBuf)
            // Masking reads the field as unsigned, so bytes FF FF FF FF give 4294967295 rather
            // than -1.
            val cdStart = ByteBuffer.wrap(intBuf).order(ByteOrder.LITTLE_ENDIAN)
                .int.toLong() and 0xFFFFFFFFL

            // footer: [cdStart-24 .. cdStart)
            val footerStart = cdStart - 24
            // The footer is an 8-byte size followed by the 16-byte magic, so the magic starts at
            // cdStart-16 and the size at cdStart-24.
            file.seek(cdStart - 16)
            val magicBuf = ByteArray(16)
            file.readFully(magicBuf)
            if (String(magicBuf, Charsets.UTF_8) != APK_SIG_BLOCK_MAGIC) return null

            // blockSize UInt64 LE at footerStart
            file.seek(footerStart)
            val blockSizeBuf = ByteArray(8)
            file.readFully(blockSizeBuf)
            val blockSize = ByteBuffer.wrap(blockSizeBuf).order(ByteOrder.LITTLE_ENDIAN).long

            // pairs are before footer: [blockStart+8 .. footerStart)
            val blockStart = cdStart - blockSize - 8
            // blockSize does not count the leading 8-byte size field, so the block starts 8 bytes
            // before cdStart-blockSize, and the pairs follow that field.
            var pos = blockStart + 8
            var channel: String? = null

            while (pos < footerStart) {
                // 8 bytes u64 pair length
                file.seek(pos)
                val pairLenBuf = ByteArray(8)
                file.readFully(pairLenBuf)
                val pairLen = ByteBuffer.wrap(pairLenBuf).order(ByteOrder.LITTLE_ENDIAN).long
                // Each pair must hold its 4-byte ID and end before the footer; a negative or
                // oversized length stops the scan.
                if (pairLen < 4 || pairLen > footerStart - pos) break

                // 4 bytes u32 LE pair identifier
                val idBuf = ByteArray(4)
                file.readFully(idBuf)
                val pairId = ByteBuffer.wrap(idBuf).order(ByteOrder.LITTLE_ENDIAN).int

                if (pairId == CUSTOM_CHANNEL_ID) {
                    // pairLen includes the ID, so pairLen 9 gives 5 value bytes; lengths outside
                    // 1..1024 are skipped, keeping any earlier value.
                    val dataLen = (pairLen - 4).toInt()
                    if (dataLen in 1..1024) {
                        val data = ByteArray(dataLen)
                        file.readFully(data)
                        channel = String(data, Charsets.UTF_8)
                    }
                }

                // Advances past the length field and the whole pair, whether or not the value was
                // read.
                pos += 8 + pairLen
            }

            channel
        }
    } catch (e: Exception) {
        // A truncated file that makes readFully throw ends up here as null.
        null
    }

    private fun findEocd(raf: RandomAccessFile): Long? {
        val fileSize = raf.length()
        // EOCD max comment size: 65535 + 22 = 65557
        val searchSize = minOf(fileSize, 65557L)
        val searchFrom = fileSize - searchSize
        raf.seek(searchFrom)
        // The scan starts 22 bytes from the end because that is the record's minimum size, and it
        // returns the match nearest the end; files under 22 bytes find nothing.
        val buf = ByteArray(searchSize.toInt()).also { raf.readFully(it) }
        // search backwards for EOCD signature 0x06054b50 (LE: 50 4b 05 06)
        for (i in buf.size - 22 downTo 0) {
            if (buf[i].toInt() == 0x50 && buf[i + 1].toInt() == 0x4b &&
                buf[i + 2].toInt() == 0x05 && buf[i + 3].toInt() == 0x06
            ) {
                // Turns the buffer index into a file offset.
                return searchFrom + i
            }
        }
        return null
    }
}
