package com.example.data.remote

import com.example.BuildConfig
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Channel rows from the backend. [hasAvatarColumn] is false when the rows carry no avatar_url
 * column (an older backend schema), so the caller keeps the locally stored pictures.
 */
data class RemoteChannels(val channels: List<ChannelEntity>, val hasAvatarColumn: Boolean)

/**
 * Client for the app's Supabase backend: PostgREST-style GETs under /rest/v1/<table> for reads
 * and POST /rest/v1/rpc/<function> with snake_case named parameters for every write, so
 * passcodes are only ever checked on the server.
 *
 * Every network call runs on Dispatchers.IO and returns a Result instead of throwing; an HTTP
 * error becomes an IOException carrying the server's JSON "message" when it sent one.
 */
class SupabaseRestClient(
    val baseUrl: String = BuildConfig.SUPABASE_URL,
    val apiKey: String = BuildConfig.SUPABASE_ANON_KEY,
) {
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

    fun isConfigured(): Boolean = baseUrl.isNotBlank() && apiKey.isNotBlank()

    /** Registers this install as an app follower (counted once per id) and returns the new total. */
    suspend fun incrementFollowerCount(installId: String): Result<Long> = call {
        rpc("register_app_follower", JSONObject().put("install_id", installId)).asLong()
    }

    suspend fun fetchAppConfig(): Result<AppConfigState> = call {
        val rows = get("app_config", "select" to "*").asArray()
        if (rows.length() == 0) throw IOException("App config is missing on the server")
        rows.getJSONObject(0).toAppConfig()
    }

    /**
     * All channels. The default channel shows [followerTotal] (the app-wide follower count) when
     * that is higher than its own row's count, since every install follows it.
     */
    suspend fun fetchChannels(followerTotal: Long): Result<RemoteChannels> = call {
        val result = get("channels", "select" to "*").asArray().toRemoteChannels()
        result.copy(
            channels =
                result.channels.map { channel ->
                    if (channel.id == ChannelEntity.DEFAULT_CHANNEL_ID && followerTotal > channel.followerCount) {
                        channel.copy(followerCount = followerTotal)
                    } else {
                        channel
                    }
                }
        )
    }

    /** Exact match on id or username; no match is an empty list, not a failure. */
    suspend fun fetchChannelByUsernameOrId(query: String): Result<RemoteChannels> = call {
        val value = quote(query)
        get("channels", "select" to "*", "or" to "(id.eq.$value,username.eq.$value)")
            .asArray()
            .toRemoteChannels()
    }

    /** Posts of [channelIds] created strictly after [after] (all when null), oldest first. */
    suspend fun fetchPostsAfter(after: Long?, channelIds: List<String>): Result<List<PostEntity>> = call {
        if (channelIds.isEmpty()) return@call emptyList()
        val filters = mutableListOf("select" to "*", "channel_id" to inList(channelIds))
        if (after != null) filters += "created_at" to "gt.$after"
        filters += "order" to "created_at.asc"
        val rows = get("posts", *filters.toTypedArray()).asArray()
        List(rows.length()) { rows.getJSONObject(it).toPostEntity() }
    }

    /** Ids of every post the server still holds for [channelIds], to reconcile remote deletions. */
    suspend fun fetchPostIds(channelIds: List<String>): Result<Set<String>> = call {
        if (channelIds.isEmpty()) return@call emptySet()
        val rows = get("posts", "select" to "id", "channel_id" to inList(channelIds)).asArray()
        List(rows.length()) { rows.getJSONObject(it).getString("id") }.toSet()
    }

    /** Returns the channel's new follower count; the server keeps it at 0 or above. */
    suspend fun adjustChannelFollower(channelId: String, delta: Int): Result<Long> = call {
        rpc("adjust_channel_follower", JSONObject().put("channel_id", channelId).put("delta", delta)).asLong()
    }

    /** A wrong PIN is success(false); only transport and server errors are failures. */
    suspend fun verifyAdminPin(pin: String): Result<Boolean> = call {
        rpc("verify_admin_pin", JSONObject().put("pin", pin)).asBoolean()
    }

    suspend fun adminChangePin(currentPin: String, newPin: String): Result<Unit> = call {
        rpc("admin_change_pin", JSONObject().put("current_pin", currentPin).put("new_pin", newPin))
        Unit
    }

    /** Saves the force-update policy and returns the config as the server stored it. */
    suspend fun adminUpdateConfig(pin: String, minVersionCode: Int, updateUrl: String): Result<AppConfigState> = call {
        val params =
            JSONObject()
                .put("pin", pin)
                .put("min_version_code", minVersionCode)
                .put("update_url", updateUrl)
        rpc("admin_update_config", params).asObject().toAppConfig()
    }

    /** A wrong passcode is success(false); only transport and server errors are failures. */
    suspend fun verifyChannelPasscode(channelId: String, passcode: String): Result<Boolean> = call {
        rpc("verify_channel_passcode", JSONObject().put("channel_id", channelId).put("passcode", passcode))
            .asBoolean()
    }

    /** The server assigns the post's id and created time. */
    suspend fun channelPublishPost(channelId: String, passcode: String, message: String): Result<PostEntity> = call {
        val params =
            JSONObject()
                .put("channel_id", channelId)
                .put("passcode", passcode)
                .put("message", message)
        rpc("channel_publish_post", params).asObject().toPostEntity()
    }

    suspend fun channelDeletePost(channelId: String, passcode: String, postId: String): Result<Unit> = call {
        val params =
            JSONObject()
                .put("channel_id", channelId)
                .put("passcode", passcode)
                .put("post_id", postId)
        rpc("channel_delete_post", params)
        Unit
    }

    suspend fun channelChangePasscode(
        channelId: String,
        currentPasscode: String,
        newPasscode: String,
    ): Result<Unit> = call {
        val params =
            JSONObject()
                .put("channel_id", channelId)
                .put("current_passcode", currentPasscode)
                .put("new_passcode", newPasscode)
        rpc("channel_change_passcode", params)
        Unit
    }

    /** Returns the stored picture URL; "" removes the picture. */
    suspend fun channelUpdateAvatar(channelId: String, passcode: String, avatarUrl: String): Result<String> = call {
        val params =
            JSONObject()
                .put("channel_id", channelId)
                .put("passcode", passcode)
                .put("avatar_url", avatarUrl)
        rpc("channel_update_avatar", params).asText()
    }

    /** Creates a channel with a server-assigned id; a taken username is a failure. */
    suspend fun superCreateChannel(
        masterPin: String,
        username: String,
        name: String,
        description: String,
        passcode: String,
        isVerified: Boolean,
    ): Result<ChannelEntity> = call {
        val params =
            JSONObject()
                .put("master_pin", masterPin)
                .put("username", username)
                .put("name", name)
                .put("description", description)
                .put("passcode", passcode)
                .put("is_verified", isVerified)
        rpc("super_create_channel", params).asObject().toChannelEntity()
    }

    /** Returns the stored picture URL; "" removes the picture. */
    suspend fun superUpdateChannelAvatar(masterPin: String, channelId: String, avatarUrl: String): Result<String> =
        call {
            val params =
                JSONObject()
                    .put("master_pin", masterPin)
                    .put("channel_id", channelId)
                    .put("avatar_url", avatarUrl)
            rpc("super_update_channel_avatar", params).asText()
        }

    suspend fun superUpdateChannelPasscode(masterPin: String, channelId: String, newPasscode: String): Result<Unit> =
        call {
            val params =
                JSONObject()
                    .put("master_pin", masterPin)
                    .put("channel_id", channelId)
                    .put("new_passcode", newPasscode)
            rpc("super_update_channel_passcode", params)
            Unit
        }

    /** Deletes the channel and its posts on the server. */
    suspend fun superDeleteChannel(masterPin: String, channelId: String): Result<Unit> = call {
        rpc("super_delete_channel", JSONObject().put("master_pin", masterPin).put("channel_id", channelId))
        Unit
    }

    /**
     * Runs a blocking request on Dispatchers.IO and wraps its outcome; nothing is sent when the
     * client is not configured.
     */
    private suspend fun <T> call(block: () -> T): Result<T> {
        if (!isConfigured()) return Result.failure(IllegalStateException(NOT_CONFIGURED))
        return withContext(Dispatchers.IO) { runCatching(block) }
    }

    /** GET /rest/v1/<table> with the given query parameters; OkHttp percent-encodes the values. */
    private fun get(table: String, vararg query: Pair<String, String>): Any? {
        val url = endpoint("rest/v1/$table").newBuilder()
        query.forEach { (name, value) -> url.addQueryParameter(name, value) }
        return execute(Request.Builder().url(url.build()).get())
    }

    /** POST /rest/v1/rpc/<function> with the named parameters as a JSON object. */
    private fun rpc(function: String, params: JSONObject): Any? {
        val body = params.toString().toRequestBody(JSON_MEDIA_TYPE)
        return execute(Request.Builder().url(endpoint("rest/v1/rpc/$function")).post(body))
    }

    private fun endpoint(path: String): HttpUrl = "${baseUrl.trim().trimEnd('/')}/$path".toHttpUrl()

    /** Sends the request with the API key headers and returns the parsed JSON body (null when empty). */
    private fun execute(builder: Request.Builder): Any? {
        val request =
            builder
                .header("apikey", apiKey)
                .header("Authorization", "Bearer $apiKey")
                .header("Accept", "application/json")
                .build()
        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException(serverMessage(text) ?: "Server error ${response.code}")
            }
            if (text.isBlank()) return null
            return try {
                JSONTokener(text).nextValue()
            } catch (e: JSONException) {
                throw IOException("Malformed server response", e)
            }
        }
    }

    /** The "message" field of a JSON error body, if there is one. */
    private fun serverMessage(text: String): String? =
        try {
            (JSONTokener(text).nextValue() as? JSONObject)?.text("message")?.takeIf { it.isNotBlank() }
        } catch (e: JSONException) {
            null
        }

    private fun JSONArray.toRemoteChannels(): RemoteChannels {
        val rows = List(length()) { getJSONObject(it) }
        // select=* returns the same columns on every row, so the first row tells the schema.
        val hasAvatarColumn = rows.firstOrNull()?.has("avatar_url") ?: true
        return RemoteChannels(rows.map { it.toChannelEntity() }, hasAvatarColumn)
    }

    private companion object {
        const val NOT_CONFIGURED = "Supabase API key is not configured."
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/** Parses a posts row; also used for the realtime client's change records. */
internal fun JSONObject.toPostEntity(): PostEntity =
    PostEntity(
        id = getString("id"),
        channelId = getString("channel_id"),
        message = text("message"),
        createdAt = optLong("created_at", System.currentTimeMillis()),
        isRead = false,
        isBookmarked = false,
        userReaction = null,
    )

/** Local follow and mute state is merged in by the repository, so a remote row has neither. */
private fun JSONObject.toChannelEntity(): ChannelEntity =
    ChannelEntity(
        id = getString("id"),
        username = text("username"),
        name = text("name"),
        description = text("description"),
        followerCount = optLong("follower_count", 0L).coerceAtLeast(0L),
        isVerified = optBoolean("is_verified", false),
        isFollowed = false,
        isMuted = false,
        avatarUrl = text("avatar_url"),
        createdAt = optLong("created_at", System.currentTimeMillis()),
    )

private fun JSONObject.toAppConfig(): AppConfigState =
    AppConfigState(
        minVersionCode = optInt("min_version_code", 1),
        updateUrl = text("update_url"),
        followerCount = optLong("follower_count", 0L),
    )

/** Android's optString turns a JSON null into the string "null"; this gives "" instead. */
private fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)

/**
 * Wraps a PostgREST filter value in double quotes so commas, dots and parentheses in it cannot
 * change the filter's meaning.
 */
private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

private fun inList(values: List<String>): String = values.joinToString(",", prefix = "in.(", postfix = ")") { quote(it) }

private fun Any?.asArray(): JSONArray = this as? JSONArray ?: throw IOException("Unexpected server response")

private fun Any?.asObject(): JSONObject = this as? JSONObject ?: throw IOException("Unexpected server response")

private fun Any?.asLong(): Long = (this as? Number)?.toLong() ?: throw IOException("Unexpected server response")

private fun Any?.asBoolean(): Boolean = this as? Boolean ?: throw IOException("Unexpected server response")

private fun Any?.asText(): String =
    when (this) {
        is String -> this
        null, JSONObject.NULL -> ""
        else -> throw IOException("Unexpected server response")
    }
