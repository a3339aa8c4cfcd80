/*
 * Streams a request body of unknown length to OkHttp while another thread keeps supplying audio
 * bytes. enqueue adds chunks to a queue, and writeTo, running on OkHttp's thread, drains that
 * queue, writing and flushing each chunk as it arrives. finish sets the flag and queues an empty
 * sentinel that ends writeTo.
 */
package app.audio

import java.util.concurrent.LinkedBlockingQueue

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * Streaming request body that OkHttp can read continuously while we
 * push audio payloads into the queue from another thread.
 */
class QueueRequestBody(private val mediaType: MediaType) : RequestBody() {
    /**
     * The queue is unbounded, so enqueue never blocks or drops data before finish is called.
     */
    private val pendingChunks = LinkedBlockingQueue<ByteArray>()
    private var finished = false

    override fun contentType(): MediaType? = mediaType

    /**
     * A length of -1 tells OkHttp that the size is unknown, so the body is streamed instead of
     * being sent with a fixed length.
     */
    override fun contentLength(): Long = -1

    override fun writeTo(sink: BufferedSink) {
        // Poll the queue until finished; an empty chunk marks the end of the stream.
        val out = sink.outputStream()
        while (true) {
            val chunk = pendingChunks.poll()
            when {
                // With an empty queue the loop sleeps 50 ms before polling again, and it stops
                // only once finished is set and nothing remains.
                chunk == null -> if (finished) break else Thread.sleep(50)
                // Any empty array ends the stream, so enqueue(ByteArray(0)) also stops writing,
                // and chunks queued after it are never sent.
                chunk.isEmpty() -> break
                else -> {
                    out.write(chunk)
                    // Flushing each chunk sends the audio right away instead of waiting for the
                    // sink's buffer to fill.
                    out.flush()
                }
            }
        }
    }

    fun enqueue(data: ByteArray) {
        if (!finished) {
            pendingChunks.offer(data)
        }
    }

    /**
     * Data enqueued after this call is dropped, and the sentinel is placed behind any chunks
     * already queued, so those chunks are written first.
     */
    fun finish() {
        finished = true
        pendingChunks.offer(ByteArray(0))
    }
}
