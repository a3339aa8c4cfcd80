/*
 * Holds the settings for one agent's calling session: who is calling and for which org and
 * campaign, the endpoints and tokens used to start and dispose calls, lead metadata, and audio
 * options. Only the five identity fields are required and every other field has a default, so
 * callers name just what they use. Because it is Serializable, every value placed in the metadata
 * maps must also be serializable, or writing the config fails at runtime.
 */
package com.selrezo.convozen_voicesdk

import java.io.Serializable

/**
 * As a data class, copy() can derive a variant with one setting changed, and equality compares
 * every field, including both maps.
 */
data class ConvozenConfig(
    // ── Agent identity ────────────────────────────────────────────────────
    val agentId: String,
    val fromDID: String,
    val orgId: String,
    val campaign: String,
    val process: String,

    // ── API endpoints ─────────────────────────────────────────────────────
    val initializeCallApi: String = "",
    val initializeCallToken: String = "",
    val recordingDisposeApi: String = "",
    val recordingDisposeToken: String = "",
    val callDisposeApi: String = "",
    val callDisposeToken: String = "",
    val disposeWebhookApi: String = "",
    val disposeWebhookToken: String = "",

    // ── Lead metadata ──────────────────────────────────────────────────────────
    val requiredMetadata: Map<String, Any> = emptyMap(),

    // ── Optional metadata ──────────────────────────────────────────────────────
    val optionalMetadata: Map<String, Any> = emptyMap(),

    // ── Audio / debug ──────────────────────────────────────────────────────────
    val isPcm: Boolean = true,
    val isDebug: Boolean = false,
    val voiceChannelType: String = "PSTN",
    val isStreamUpload: Boolean = false,

    // ── Device registration ───────────────────────────────────────────────
    val registerId: String = "",
    val registerUrl: String = "",

    // ── Lead context ──────────────────────────────────────────────────────
    val agentName: String = "",
    val orgName: String = "",

    // ── Project ids ───────────────────────────────────────────────────────
    val projectName: String = "",
    val projectId: String = "",

    // ── Call origin tracking ──────────────────────────────────────────────
    val toNumber: String = "",
    val modeOfCalling: String = "",
) : Serializable
