/*
 * Runs one voice call: asks for the microphone through PermissionFragment when it is missing,
 * keeps ConvozenCallService in the foreground, routes audio through AudioRoutingManager, sends the
 * optional initialize call, records the microphone into <callId>.wav (16-bit PCM, or mu-law
 * through MuLawCodec) and, with isStreamUpload, streams the same bytes through a
 * QueueRequestBody. On stop the call record is delivered through OfflineSyncManager.syncItem, or
 * queued for later when that fails. Only one call runs at a time: the active instance.
 */
package com.selrezo.convozen_voicesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.audio.AudioRoutingManager;
import app.audio.Logger;
import app.audio.MuLawCodec;
import app.audio.QueueRequestBody;
import app.audio.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Each instance serves one call, while activeInstance and latestConfig are shared by all
 * instances. start() stops any other running call before it makes itself the active one. The
 * status goes CONNECTING, then CONNECTED or FAILED, and DISCONNECTED only when endCall ends a call
 * that was running.
 */
public class ConvozenVoiceSDK {
    /**
     * Samples per second, so 16-bit PCM comes to 16000 bytes a second and the 8-bit mu-law header
     * states 8000.
     */
    private static final int SAMPLE_RATE = 8000;
    /** 100 ms of audio per read. */
    private static final int CHUNK_SAMPLES = 800;

    /**
     * start() sets it and release() clears it only while it still points at that instance, so
     * releasing an older call cannot drop a newer one.
     */
    private static volatile ConvozenVoiceSDK activeInstance;
    /** Kept after the call ends, so a later sync still finds the endpoints. */
    private static volatile ConvozenConfig latestConfig;

    private final Activity activity;
    private final ConvozenConfig config;
    private final ConvozenListener listener;
    private final AudioRoutingManager routingManager;
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Empty until start() assigns a fresh UUID; getCallDetails replies with this empty id and the
     * IDEAL status before any call.
     */
    private volatile String callId = "";
    private volatile String currentStatus = "IDEAL";
    /**
     * Set by beginCall and cleared by endCall or release; the recorder loop checks it before each
     * read, so clearing it ends the recording after the read in progress.
     */
    private volatile boolean running;
    /**
     * Read by the recorder thread after each chunk is read, so a change applies from the next
     * chunk it checks.
     */
    private volatile boolean muted;
    private long createdTime;
    /**
     * Set by record() on the recorder thread and read by buildRecord only after endCall has joined
     * that thread; it stays null when recording never began.
     */
    private File wavFile;
    private OfflineSyncManager syncManager;
    private Thread recorder;
    private Thread streamUpload;
    /**
     * Written by the stream-upload thread from the server's JSON answer. It stays null while that
     * POST runs or when it failed, and then buildRecord keeps the wav path in the record.
     */
    private volatile String streamedRecordingUrl;

    public ConvozenVoiceSDK(Activity activity, ConvozenConfig config, ConvozenListener listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        this.routingManager = new AudioRoutingManager(activity);
    }

    public static ConvozenVoiceSDK getActiveInstance() {
        return activeInstance;
    }

    /**
     * Exposes the same static state as getActiveInstance, plus latestConfig, which stays set after
     * a call is released.
     */
    public static class StateAccessor {
        public static ConvozenConfig getLatestConfig() {
            return latestConfig;
        }

        public static ConvozenVoiceSDK getActiveInstance() {
            return activeInstance;
        }
    }

    public String getCallId() {
        return callId;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public ConvozenConfig getConfig() {
        return config;
    }

    /**
     * Returns once the call is set going; connecting, recording and status events follow on other
     * threads. Without RECORD_AUDIO, the call begins or fails in the PermissionFragment's
     * callback.
     */
    public void start() {
        // One microphone, one call: a call still running elsewhere is ended first.
        ConvozenVoiceSDK previous = activeInstance;
        if (previous != null && previous != this) {
            previous.stop();
        }
        // Each start gives a new id, also on the same instance; createdTime is in seconds and
        // becomes the start of the timestamp fields in buildRecord.
        callId = UUID.randomUUID().toString();
        createdTime = TimeUtils.INSTANCE.currentTimeSeconds();
        activeInstance = this;
        latestConfig = config;
        Logger.setDebug(config.isDebug());
        // OfflineSyncManager reads the flag back, also in a later process run by WorkManager.
        activity.getSharedPreferences("ConvozenOfflineSyncPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("isDebug", config.isDebug()).apply();
        // CONNECTING goes out before the permission check, so the listener sees it also when
        // permission is then denied and FAILED follows.
        setStatus("CONNECTING");

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            beginCall();
            return;
        }
        // The callback is a Kotlin function, so from Java it has to return Unit.INSTANCE.
        PermissionFragment fragment = PermissionFragment.Companion.create(granted -> {
            if (granted) {
                beginCall();
            } else {
                fail("Microphone permission denied");
            }
            return Unit.INSTANCE;
        });
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "ConvozenPermissionFragment" + (++PermissionFragment.requestCounter))
                .commitNow();
        // The fragment was attached synchronously with commitNow and only then is asked for the
        // permission; ++requestCounter gives each request a new fragment tag.
        fragment.requestAudioPermissions();
    }

    /**
     * Returns at once. endCall stops the recording and releases audio and the service on the
     * calling thread, then the ConvozenDispose thread builds and delivers the record. A second
     * stop, or a stop after a failure, does nothing.
     */
    public void stop() {
        if (!endCall()) return;
        new Thread(() -> {
            // Waits for the streamed POST, so streamedRecordingUrl is final before buildRecord
            // reads it.
            joinQuietly(streamUpload);
            Map<String, Object> record = buildRecord();
            JSONObject item = new JSONObject(record);
            boolean delivered = syncManager.syncItem(item);
            // The upload's recording_url, which syncItem put into its copy of the payload, stays
            // with the record also when it is queued.
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) record.get("disposePayload");
            JSONObject sent = item.optJSONObject("disposePayload");
            if (sent != null && sent.has("recording_url")) {
                payload.put("recording_url", sent.optString("recording_url"));
            }
            if (delivered) {
                listener.onDispose(payload);
            } else {
                syncManager.queueOfflineCall(record);
                listener.onOfflineSync(record);
            }
        }, "ConvozenDispose").start();
    }

    /** The process is going: the record is queued at once, and WorkManager delivers it later. */
    public void handleAppSwipedAway() {
        if (!endCall()) return;
        // Unlike stop, this neither waits for a streamed upload nor tries delivery, so the record
        // may still hold the wav path.
        Map<String, Object> record = buildRecord();
        syncManager.queueOfflineCall(record);
        listener.onOfflineSync(record);
    }

    /**
     * The recorder keeps reading and writes zeroed samples while muted, so the recording keeps its
     * full length.
     */
    public void muteMic(boolean muted) {
        this.muted = muted;
    }

    public void toggleSpeakerphone(boolean useSpeaker) {
        routingManager.setSpeakerphoneForced(useSpeaker);
    }

    /**
     * The listener is called on whichever thread changes the status: the caller's, the recorder's
     * or the one ending the call.
     */
    private void setStatus(String status) {
        currentStatus = status;
        listener.onStatusChange(status);
    }

    /**
     * running is set before the recorder thread starts, because record() loops only while it
     * holds; the foreground service and audio routing start before any audio is read.
     */
    private void beginCall() {
        running = true;
        ContextCompat.startForegroundService(activity, new Intent(activity, ConvozenCallService.class));
        routingManager.start();
        // Each call gets its own OfflineSyncManager on the application context; release() stops
        // it.
        syncManager = new OfflineSyncManager(activity.getApplicationContext());
        syncManager.start();
        recorder = new Thread(this::runCall, "ConvozenRecorder");
        recorder.start();
    }

    /**
     * Runs on ConvozenRecorder: the optional initialize POST, then CONNECTED, then the recording
     * loop until running is cleared. An empty initialize URL skips the POST, and any failure of
     * that POST ends the call as FAILED before any recording.
     */
    private void runCall() {
        if (!config.getInitializeCallApi().isEmpty()) {
            try {
                initializeCall();
            } catch (Exception e) {
                fail("Initialize call failed: " + e.getMessage());
                return;
            }
        }
        setStatus("CONNECTED");
        record();
    }

    /**
     * Posts callFields plus the two register fields as JSON, with the token as the Authorization
     * value. A non-2xx answer becomes an IOException carrying the code, e.g. "HTTP 404", which
     * fail passes to onError.
     */
    private void initializeCall() throws IOException {
        Map<String, Object> fields = callFields();
        fields.put("registerId", config.getRegisterId());
        fields.put("registerUrl", config.getRegisterUrl());
        JSONObject body = new JSONObject(fields);
        Request request = new Request.Builder()
                .url(config.getInitializeCallApi())
                .addHeader("Authorization", config.getInitializeCallToken())
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
        }
    }

    /**
     * The order is onError, FAILED, then release. Because release clears running without sending
     * DISCONNECTED, a later stop finds no call.
     */
    private void fail(String reason) {
        Logger.logError(reason);
        listener.onError(reason);
        setStatus("FAILED");
        release();
    }

    /** Ends the recording and releases the call; false when no call runs. */
    private synchronized boolean endCall() {
        // The method is synchronized, so of two concurrent callers only the first sees running and
        // goes on. Clearing running before the join lets the recorder loop exit, and the join
        // makes the file and its header final before the record is built.
        if (!running) return false;
        running = false;
        joinQuietly(recorder);
        release();
        setStatus("DISCONNECTED");
        return true;
    }

    /**
     * fail also runs this, which is why it clears running itself. syncManager is null when the
     * call never began, and activeInstance is dropped only while it is still this instance.
     */
    private void release() {
        running = false;
        routingManager.stop();
        activity.stopService(new Intent(activity, ConvozenCallService.class));
        if (syncManager != null) syncManager.stop();
        if (activeInstance == this) activeInstance = null;
    }

    /**
     * Reads 800-sample chunks and encodes each. It appends them after a placeholder header and,
     * when streaming, queues the same bytes for the POST; after the loop the header gets the real
     * data length.
     */
    private void record() {
        // The buffer size is in bytes: at least 3200 bytes, two 800-sample chunks of 16-bit audio,
        // or the platform minimum when larger.
        int bufferSize = Math.max(CHUNK_SAMPLES * 4, AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        QueueRequestBody stream = null;
        // Streaming needs both the flag and a recording URL; otherwise only the file is written.
        if (config.isStreamUpload() && !config.getRecordingDisposeApi().isEmpty()) {
            stream = startStreamUpload();
        }
        wavFile = new File(activity.getFilesDir(), callId + ".wav");
        int dataBytes = 0;
        try (RandomAccessFile wav = new RandomAccessFile(wavFile, "rw")) {
            // Empties any existing file of that name before the placeholder header is written.
            wav.setLength(0);
            // Data length 0 for now, so the file is a valid empty WAV until the final header is
            // written.
            writeWavHeader(wav, 0);
            audioRecord.startRecording();
            short[] pcm = new short[CHUNK_SAMPLES];
            int count;
            // A negative count is an AudioRecord error code and ends the loop, as clearing running
            // does.
            while (running && (count = audioRecord.read(pcm, 0, pcm.length)) >= 0) {
                // Muting zeroes the samples before encoding, so in mu-law mode the file holds the
                // encoding of silence, whatever byte that is.
                if (muted) Arrays.fill(pcm, 0, count, (short) 0);
                byte[] bytes = encode(pcm, count);
                wav.write(bytes);
                dataBytes += bytes.length;
                if (stream != null) stream.enqueue(bytes);
            }
            // Reached only when the loop ends without an exception; e.g. 4 s of PCM gives
            // dataBytes 64000 and a RIFF size of 64036.
            writeWavHeader(wav, dataBytes);
        } catch (Exception e) {
            Logger.logError("Recording failed: " + e.getMessage());
        } finally {
            audioRecord.release();
            // Once a stream was started, finish() is called on every exit, also after a failure.
            if (stream != null) stream.finish();
        }
    }

    /**
     * Only the first count samples are encoded, as a short read leaves older samples after them;
     * PCM becomes 2 * count little-endian bytes.
     */
    private byte[] encode(short[] pcm, int count) {
        if (!config.isPcm()) {
            return MuLawCodec.INSTANCE.encodeMuLaw(Arrays.copyOf(pcm, count));
        }
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm, 0, count);
        return bytes.array();
    }

    /** The 44-byte header: PCM (format 1, 16 bits) or G.711 mu-law (format 7, 8 bits). */
    private void writeWavHeader(RandomAccessFile wav, int dataBytes) throws IOException {
        // PCM gives a byte rate of 16000 and a block align of 2; mu-law gives 8000 and 1. The RIFF
        // size is 36 + dataBytes, the header after its first 8 bytes plus the data.
        int bytesPerSample = config.isPcm() ? 2 : 1;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) (config.isPcm() ? 1 : 7)).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * bytesPerSample)
                .putShort((short) bytesPerSample).putShort((short) (bytesPerSample * 8))
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        // The header is rewritten in place and the pointer returned to the end, so the recorder's
        // next write appends.
        wav.seek(0);
        wav.write(header.array());
        wav.seek(wav.length());
    }

    /** One POST that carries the audio while it is recorded; its answer gives recording_url. */
    private QueueRequestBody startStreamUpload() {
        // The type is audio/L16 for PCM and audio/basic for mu-law. record() feeds this body while
        // the POST runs on its own thread.
        QueueRequestBody body = new QueueRequestBody(MediaType.get(config.isPcm() ? "audio/L16" : "audio/basic"));
        // The callId and an encoded timestamp go in the query string.
        Request request = new Request.Builder()
                .url(config.getRecordingDisposeApi() + "?callId=" + callId
                        + "&timestamp=" + TimeUtils.INSTANCE.encodedTimestamp())
                .addHeader("Authorization", config.getRecordingDisposeToken())
                .post(body)
                .build();
        // Sets streamedRecordingUrl only on a 2xx answer whose JSON has recording_url. Any failure
        // is only logged and leaves it null, so the record keeps the wav file.
        streamUpload = new Thread(() -> {
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                streamedRecordingUrl = new JSONObject(response.body().string()).getString("recording_url");
            } catch (Exception e) {
                Logger.logError("Stream upload failed: " + e.getMessage());
            }
        }, "ConvozenStreamUpload");
        streamUpload.start();
        return body;
    }

    /**
     * Fields shared by the initialize body and the dispose payload, in insertion order. Optional
     * metadata is merged over required, so a key in both takes the optional value.
     */
    private Map<String, Object> callFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("callId", callId);
        fields.put("agentId", config.getAgentId());
        fields.put("fromDID", config.getFromDID());
        fields.put("orgId", config.getOrgId());
        fields.put("campaign", config.getCampaign());
        fields.put("process", config.getProcess());
        fields.put("voiceChannelType", config.getVoiceChannelType());
        fields.put("agentName", config.getAgentName());
        fields.put("orgName", config.getOrgName());
        fields.put("projectName", config.getProjectName());
        fields.put("projectId", config.getProjectId());
        fields.put("toNumber", config.getToNumber());
        fields.put("modeOfCalling", config.getModeOfCalling());
        Map<String, Object> metadata = new LinkedHashMap<>(config.getRequiredMetadata());
        metadata.putAll(config.getOptionalMetadata());
        fields.put("metadata", metadata);
        return fields;
    }

    /** The keys that OfflineSyncManager.queueOfflineCall documents. */
    private Map<String, Object> buildRecord() {
        Map<String, Object> payload = callFields();
        // The timestamp fields span from createdTime to now.
        payload.putAll(TimeUtils.INSTANCE.buildTimestampFields(createdTime, TimeUtils.INSTANCE.currentTimeSeconds()));
        String wavPath = wavFile == null ? "" : wavFile.getAbsolutePath();
        if (streamedRecordingUrl != null) {
            // The stream already delivered the recording.
            payload.put("recording_url", streamedRecordingUrl);
            wavFile.delete();
            wavPath = "";
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("callId", callId);
        record.put("wavPath", wavPath);
        record.put("uploadApi", config.getRecordingDisposeApi());
        record.put("uploadToken", config.getRecordingDisposeToken());
        record.put("disposeApi", config.getCallDisposeApi());
        record.put("disposeToken", config.getCallDisposeToken());
        record.put("disposePayload", payload);
        record.put("webhookApi", config.getDisposeWebhookApi());
        record.put("webhookToken", config.getDisposeWebhookToken());
        // A separate shallow copy, so the recording_url that stop later adds to disposePayload is
        // not in the webhook map.
        record.put("webhookPayload", new LinkedHashMap<>(payload));
        return record;
    }

    /**
     * Null means the thread was never started; an interrupt ends the wait early and is set again
     * on the current thread.
     */
    private static void joinQuietly(Thread thread) {
        if (thread == null) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
