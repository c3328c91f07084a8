/*
 * Drives SupabaseRestClient against an OkHttp MockWebServer. Each test queues one canned response
 * and calls one client method. It then checks both the recorded request (path, query parameters,
 * headers, JSON body) and the parsed Result. The groups cover successful reads and RPC writes, an
 * HTTP error body turned into the failure message, a false answer returned as a successful value,
 * and an unset key that fails before any request is sent.
 */
package com.example.data.remote

import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric only for org.json, which comes from android-all.
@RunWith(RobolectricTestRunner::class)
class SupabaseRestClientTest {
    /**
     * A new server per test, so queued responses and recorded requests never carry over between
     * tests.
     */
    private lateinit var server: MockWebServer
    private lateinit var client: SupabaseRestClient

    @Before
    fun setUp() {
        server = MockWebServer()
        server.start()
        // The trailing slash of the base URL must not double up in request paths.
        client = SupabaseRestClient(server.url("/").toString(), "anon-key")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues one response; MockWebServer serves queued responses in order, one per request.
     */
    private fun respond(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    // (a) requests sent and answers parsed

    @Test
    fun fetchChannels_sendsKeyHeaders_andRaisesDefaultChannelToFollowerTotal() = runTest {
        respond(
            """[{"id":"wohchat","username":"wohchat","name":"WohChat","description":null,"follower_count":3,
                 "is_verified":true,"avatar_url":null,"created_at":1000},
                {"id":"c2","username":"news","name":"News","description":"d","follower_count":5,
                 "is_verified":false,"avatar_url":"https://x/a.png","created_at":2000}]"""
        )

        // followerTotal is 10 while the default channel's row says 3; the checks below expect 10
        // for that channel and leave the other channel's 5 as sent.
        val result = client.fetchChannels(followerTotal = 10).getOrThrow()

        val request = server.takeRequest()
        // path includes the query string, so this also fixes select=* as the only parameter.
        assertEquals("/rest/v1/channels?select=*", request.path)
        assertEquals("anon-key", request.getHeader("apikey"))
        assertEquals("Bearer anon-key", request.getHeader("Authorization"))
        // The rows carry avatar_url keys, so the column is reported present; the next test's row
        // lacks the key and gets false.
        assertTrue(result.hasAvatarColumn)
        // Destructuring into two names relies on the result keeping the response's order.
        val (official, news) = result.channels
        assertEquals(10L, official.followerCount)
        // JSON nulls become "", not Android's "null" string.
        assertEquals("", official.description)
        assertEquals("", official.avatarUrl)
        assertEquals(5L, news.followerCount)
        assertEquals("https://x/a.png", news.avatarUrl)
        assertFalse(news.isVerified)
        assertEquals(2000L, news.createdAt)
    }

    @Test
    fun fetchChannelByUsernameOrId_quotesTheQuery_andReportsMissingAvatarColumn() = runTest {
        respond("""[{"id":"c2","username":"news","name":"News","follower_count":5,"is_verified":true,"created_at":1}]""")

        // The input contains a comma, which is the separator of PostgREST's or-list.
        val result = client.fetchChannelByUsernameOrId("news,x").getOrThrow()

        // requestUrl decodes the query, so queryParameter below compares the unencoded filter.
        val url = server.takeRequest().requestUrl!!
        assertEquals("/rest/v1/channels", url.encodedPath)
        // Quoting keeps the comma from splitting the or-list into another filter.
        assertEquals("""(id.eq."news,x",username.eq."news,x")""", url.queryParameter("or"))
        assertFalse(result.hasAvatarColumn)
        assertEquals("c2", result.channels.single().id)
    }

    @Test
    fun fetchPostsAfter_filtersByChannelsAndTime_oldestFirst() = runTest {
        respond("""[{"id":"p1","channel_id":"a","message":"hi","created_at":1500}]""")

        // The gt. filter checked below makes after exclusive, so a post created exactly at 1000
        // would not be requested.
        val posts = client.fetchPostsAfter(after = 1000L, channelIds = listOf("a", "b")).getOrThrow()

        val url = server.takeRequest().requestUrl!!
        assertEquals("/rest/v1/posts", url.encodedPath)
        // Each id is double-quoted inside in.(...).
        assertEquals("""in.("a","b")""", url.queryParameter("channel_id"))
        assertEquals("gt.1000", url.queryParameter("created_at"))
        // Ascending order on created_at returns the posts oldest first.
        assertEquals("created_at.asc", url.queryParameter("order"))
        assertEquals("p1", posts.single().id)
        assertEquals("a", posts.single().channelId)
        assertEquals(1500L, posts.single().createdAt)
    }

    @Test
    fun channelPublishPost_postsNamedParamsToRpc() = runTest {
        // The RPC answers with a single JSON object rather than an array.
        respond("""{"id":"p9","channel_id":"c2","message":"hello","created_at":42}""")

        val post = client.channelPublishPost("c2", "secret-passcode", "hello").getOrThrow()

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/rest/v1/rpc/channel_publish_post", request.path)
        assertEquals("anon-key", request.getHeader("apikey"))
        // The body is parsed rather than compared as text, so key order does not matter.
        val body = JSONObject(request.body.readUtf8())
        assertEquals("c2", body.getString("channel_id"))
        assertEquals("secret-passcode", body.getString("passcode"))
        assertEquals("hello", body.getString("message"))
        assertEquals("p9", post.id)
        assertEquals(42L, post.createdAt)
    }

    // (b) server errors

    @Test
    fun rejectedWrite_failsWithTheServersMessage() = runTest {
        // A 403 whose JSON body carries a message field.
        respond("""{"message":"Invalid admin passcode"}""", code = 403)

        val result = client.adminChangePin("00000000000000", "11111111111111")

        // The failure's message is exactly the server's message text.
        assertEquals("Invalid admin passcode", result.exceptionOrNull()?.message)
    }

    // (c) a wrong PIN is an answer, not an error

    @Test
    fun verifyAdminPin_wrongPinIsSuccessFalse() = runTest {
        respond("false")

        // A false answer is a successful Result holding false, kept apart from a failure.
        assertEquals(Result.success(false), client.verifyAdminPin("00000000000000"))
        // The PIN travels as the single field pin in the RPC body, compared here as exact text.
        assertEquals("""{"pin":"00000000000000"}""", server.takeRequest().body.readUtf8())
    }

    // (d) not configured

    @Test
    fun notConfigured_failsWithoutSendingAnything() = runTest {
        // A key of only whitespace counts as not configured, the same as an empty one.
        val unconfigured = SupabaseRestClient(server.url("/").toString(), apiKey = " ")

        val result = unconfigured.fetchAppConfig()

        assertEquals("Supabase API key is not configured.", result.exceptionOrNull()?.message)
        // Zero recorded requests shows the check happens before any network call.
        assertEquals(0, server.requestCount)
    }
}
