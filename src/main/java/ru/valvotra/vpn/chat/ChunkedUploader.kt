package ru.valvotra.vpn.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.HttpException
import ru.valvotra.vpn.data.model.UploadMediaResponse
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Chunked upload: the file is opened with an init, sent part by part
 * starting from the offset the server reports, and closed with a complete.
 *
 *  * a failed part is retried with the next smaller part size; after the
 *    smallest size fails, the error is thrown;
 *  * when [freshConnection] says so, a part goes through the [fresh] client
 *    with `Connection: close`, otherwise through the [pooled] one;
 *  * the offset in a part's answer is the server's truth, and it is read
 *    only if the answer really parses: anything else becomes an
 *    IOException;
 *  * three answers in a row without progress end the upload.
 */
class ChunkedUploader(
    private val pooled: OkHttpClient,
    private val fresh: OkHttpClient,
    private val apiUrl: (String) -> HttpUrl,
    private val freshConnection: () -> Boolean = { true },
) {

    /** Uploads [file] through init → parts → complete. The file is read
     *  part by part, never whole. */
    fun upload(file: File, mime: String, text: String?, clientMsgUuid: String): UploadMediaResponse {
        val size = file.length()
        val hash = sha256(file)
        val answer = post(
            INIT_PATH,
            JSON.encodeToString(
                InitRequest.serializer(),
                InitRequest(clientMsgUuid, size, hash, mime),
            ),
        ) { ours { JSON.decodeFromString(InitAnswer.serializer(), it) } }
        if (!SAFE_ID.matches(answer.uploadId)) {
            // The id goes into the request path, so anything outside the safe alphabet is rejected.
            throw IOException("not our upload id")
        }
        // If the server already has the whole file, the loop is skipped and complete is sent at
        // once. An empty file also sends no parts.
        var offset = answer.offset.coerceIn(0, size)
        var chunk = 0
        var stalls = 0
        while (offset < size) {
            // A part never crosses the end of the file: with 300 KiB and offset 256 KiB, 44 KiB is
            // sent. The chunk index is never reset, so once a part size has failed, later parts
            // stay at the smaller size.
            val take = minOf(PART_BYTES[chunk].toLong(), size - offset).toInt()
            // Only IOExceptions shrink the part: network failures, a short read, and unparseable
            // answers. An HttpException is a RuntimeException, so a refused part ends the upload
            // at once.
            val confirmed = try {
                put(answer.uploadId, offset, readAt(file, offset, take))
            } catch (e: IOException) {
                // A failed part is retried with the next smaller size; after the smallest, give up.
                chunk++
                if (chunk >= PART_BYTES.size) throw e
                // The same offset is tried again with the smaller size, and this does not count as
                // a stall.
                continue
            }
            // The server's offset is limited to the size of the file.
            val confirmedClamped = confirmed.coerceIn(0, size)
            if (confirmedClamped > offset) {
                stalls = 0
            } else if (++stalls >= MAX_STALLS) {
                throw IOException("the server does not take the parts")
            }
            // The offset may move backwards when the server reports less; the next part then
            // starts from the server's offset.
            offset = confirmedClamped
        }
        // A blank text is sent as null.
        val text = if (text.isNullOrBlank()) null else text
        return post(
            "$PARTS_PATH/${answer.uploadId}/complete",
            JSON.encodeToString(CompleteRequest.serializer(), CompleteRequest(text)),
        ) { JSON.decodeFromString(UploadMediaResponse.serializer(), it) }
    }

    /** Sends one part and returns the offset the server reports. A 409
     *  answer is read like a success: it carries the server's offset too. */
    private fun put(uploadId: String, offset: Long, bytes: ByteArray): Long {
        // the id was checked in upload before it reaches the path
        val url = apiUrl("$PARTS_PATH/$uploadId").newBuilder()
            .addQueryParameter("offset", offset.toString()).build()
        // This is asked once per part, so the same answer picks both the header and the client.
        val stalled = freshConnection()
        val body = bytes.toRequestBody(OCTET)
        val request = Request.Builder().url(url).put(body).also {
            // Ask for the connection to be closed after this part
            if (stalled) it.header("Connection", "close")
        }.build()
        (if (stalled) fresh else pooled).newCall(request).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != CONFLICT) throw refusal(resp)
            return ours {
                JSON.decodeFromString(
                    OffsetAnswer.serializer(),
                    resp.body?.string().orEmpty(),
                ).offset
            }
        }
    }

    private fun <T> post(path: String, json: String, read: (String) -> T): T {
        val request = Request.Builder().url(apiUrl(path))
            .post(json.toRequestBody(JSON_TYPE)).build()
        pooled.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw refusal(resp)
            return read(resp.body?.string().orEmpty())
        }
    }

    /** An answer that fails to parse is not ours: it is turned into an
     *  IOException carrying the name of the failure. */
    private fun <T> ours(read: () -> T): T = try {
        // IOExceptions pass through unchanged so their own message is kept.
        read()
    } catch (e: IOException) {
        throw e
    } catch (e: Exception) {
        throw IOException("not our answer (${e::class.java.simpleName})")
    }

    // peekBody keeps a copy, so the error body can still be read after resp is closed.
    private fun refusal(resp: Response): HttpException =
        HttpException(
            retrofit2.Response.error<ResponseBody>(
                // At most MAX_ERROR_BYTES of the error body
                resp.peekBody(MAX_ERROR_BYTES),
                resp,
            ),
        )

    private fun readAt(file: File, offset: Long, length: Int): ByteArray =
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            // If the file became shorter after its size was read, readFully throws EOFException,
            // and the part is treated as failed.
            ByteArray(length).also { raf.readFully(it) }
        }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The result is 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** `upload_id` is required; `offset` defaults to 0. */
    @Serializable
    private data class InitAnswer(
        @SerialName("upload_id") val uploadId: String,
        val offset: Long = 0,
    )

    @Serializable
    private data class OffsetAnswer(val offset: Long)

    @Serializable
    private data class InitRequest(
        @SerialName("client_msg_uuid") val clientMsgUuid: String,
        val size: Long,
        val sha256: String,
        val mime: String,
    )

    @Serializable
    private data class CompleteRequest(val text: String? = null)

    companion object {
        const val INIT_PATH = "/api/web/support/upload/init"
        const val PARTS_PATH = "/api/web/support/upload"
        private const val CONFLICT = 409
        private const val MAX_STALLS = 3

        /** Sizes of parts by attempt: each failed part moves on to the
         *  next smaller size. */
        val PART_BYTES = listOf(256 * 1024, 64 * 1024, 16 * 1024)

        /** How much of an error body is kept. */
        private const val MAX_ERROR_BYTES = 64L * 1024

        /** Upload ids that may be put into the request path. */
        private val SAFE_ID = Regex("^[A-Za-z0-9_-]{1,64}\$")

        private val OCTET = "application/octet-stream".toMediaType()
        private val JSON_TYPE = "application/json".toMediaType()
        /**
         * Extra fields in server answers are ignored rather than failing the parse.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private const val BUFFER_BYTES = 64 * 1024
    }
}
