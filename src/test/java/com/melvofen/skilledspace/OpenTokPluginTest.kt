/*
 * Runs OpenTokPlugin under Robolectric against the stubbed OpenTok classes, with Dart playing both
 * the engine and the Dart side. Each test calls channel methods through Dart.call, lets the main
 * looper run with take(), and compares the ordered list of what Dart received. Peer adds
 * participants straight through the stub Session, and a second Dart adds a second plugin in the
 * same room. Each test instance gets its own room name, because the stub Session keeps rooms in a
 * static map shared by all tests in the JVM.
 */
package com.melvofen.skilledspace

import android.os.Looper
import android.os.Process
import com.opentok.android.*
import com.opentok.android.BaseAudioDevice.OutputMode
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.Base64

/**
 * Runs the tasks waiting on the main looper, which is where the stub Session posts all of its
 * callbacks.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * A token is the user JSON in base64, the form the stub Session decodes into connection data.
 */
fun token(user: String): String = Base64.getEncoder().encodeToString(user.toByteArray())
fun user(name: String) = """{"name":"$name"}"""
/**
 * The user-list shape Dart expects, e.g. list("A" to "x") gives [{name=A, connectionId=x}].
 */
fun list(vararg users: Pair<String, String>) = users.map { (name, id) -> mapOf("name" to name, "connectionId" to id) }
fun users(vararg users: Pair<String, String>) = "onUsersChanged" to mapOf("users" to list(*users))
fun unmuted(vararg users: Pair<String, String>) = "onUnMutedUsersChanged" to mapOf("unmutedUsers" to list(*users))
/**
 * Reads a private field by reflection, so a test can reach the publisher inside the plugin's
 * service.
 */
fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
fun muted(muted: Boolean) = "muted" to mapOf("muted" to muted)
val ok = "success" to null

// Plays the Flutter engine and Dart: attaches OpenTokPlugin and keeps, in order, what Dart receives
class Dart(private val print: Boolean = false) : BinaryMessenger, MethodChannel.Result {
  /**
   * Dart is itself the binding's messenger, so the plugin's handler registration and invokeMethod
   * calls land in setMessageHandler and send.
   */
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this)
  /**
   * Attaching at construction registers the handler and requests the service start, so a new Dart
   * is ready for call.
   */
  val plugin = OpenTokPlugin().apply { onAttachedToEngine(binding) }
  var channel: String? = null
  /**
   * Set by join from the first user list; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var id: String
  private lateinit var handler: MethodChannel.MethodCallHandler
  private val received = mutableListOf<Pair<String, Any?>>()

  private fun receive(what: Pair<String, Any?>) {
    received += what
    if (print) println("Dart receives $what")
  }

  override fun send(channel: String, call: MethodCall) = receive(call.method to call.arguments)
  override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    this.channel = channel
    this.handler = handler
  }
  /**
   * The result value is dropped: every success is recorded as ok.
   */
  override fun success(result: Any?) = receive(ok)
  /**
   * errorDetails is dropped; an error is recorded as its code and message.
   */
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = receive("error" to listOf(errorCode, errorMessage))

  /**
   * Runs the handler synchronously; anything the plugin posts to the looper shows up only after
   * take.
   */
  fun call(method: String, arguments: Any? = null) = handler.onMethodCall(MethodCall(method, arguments), this)
  fun detach() = plugin.onDetachedFromEngine(binding)
  /**
   * Idles the looper first so pending callbacks are recorded, then returns a copy and clears the
   * list, so each take sees only what arrived since the previous one.
   */
  fun take() = received.also { idle() }.toList().also { received.clear() }
}

@RunWith(RobolectricTestRunner::class)
class OpenTokPluginTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A fresh room per test instance, so participants of earlier tests are not in it.
   */
  private val room = "room-" + System.nanoTime()
  private val dart = Dart()
  private val a get() = dart.id

  /**
   * The default token is user A's; token null sends a create with no token.
   */
  private fun create(dart: Dart = this.dart, token: String? = token(user("A"))) =
    dart.call("create", mapOf("apiKey" to "key", "sessionId" to room, "token" to token))

  // Creates the session of this Dart's user and learns its connection id from the first list of users
  private fun join(dart: Dart = this.dart, name: String = "A"): List<Pair<String, Any?>> {
    create(dart, token(user(name)))
    // Expects create's ok first and then onUsersChanged, whose first user is this Dart's own
    // connection; that id becomes dart.id.
    return dart.take().also { dart.id = ((it[1].second as Map<*, *>)["users"] as List<Map<*, *>>)[0]["connectionId"] as String }
  }

  // Another participant, straight on the OpenTok stand-in
  inner class Peer(data: String) {
    /**
     * Connects and idles at once, so the peer is in the room and has its connection before the
     * test goes on.
     */
    val session: Session = Session.Builder(app, "key", room).build().apply { connect(token(data)); idle() }
    val publisher: Publisher = Publisher.Builder(app).build()
    val id: String get() = session.connection.connectionId
  }

  @Test
  fun attachingRegistersTheChannelAndStartsTheService() {
    assertEquals(OpenTokService.getChannelTag(), dart.channel)
    // destroy before any create still answers success.
    dart.call("destroy")
    assertEquals(listOf(ok), dart.take())
    assertEquals(OpenTokService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun androidRunsTheServiceInTheForegroundWithAWakeLock() {
    // Robolectric only records started services; buildService creates one from the recorded intent
    // and runs onCreate.
    val controller = Robolectric.buildService(OpenTokService::class.java, shadowOf(app).nextStartedService).create()
    // 0 would mean no such drawable in the app's resources.
    val icon = app.resources.getIdentifier("ic_notification", "drawable", "com.melvofen.skilledspace")
    assertNotEquals(0, icon)
    assertEquals(icon, shadowOf(controller.get()).lastForegroundNotification.smallIcon.resId)
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    controller.destroy()
    assertFalse(wakeLock.isHeld)
    assertTrue(shadowOf(controller.get()).isForegroundStopped)
    // The test also expects destroying the service to kill the app's own process, as ShadowProcess
    // records.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }

  @Test
  fun createConnectsToTheRoom() {
    create(token = null)
    dart.call("create", "not a map")
    assertEquals(listOf("error" to listOf("1", "Wrong arguments")), dart.take())
    // Output is set to speaker first, so the check after join shows that connecting switches it to
    // handset.
    AudioDeviceManager.getAudioDevice().outputMode = OutputMode.SpeakerPhone
    val joined = join()
    assertEquals(listOf(ok, users("A" to a), "onSessionConnect" to null), joined)
    assertEquals(OutputMode.Handset, AudioDeviceManager.getAudioDevice().outputMode)
    // The space and '!' are not base64, so the stub Session's decode fails and reports onError,
    // which reaches Dart as onSessionDidFail after create's own message.
    create(token = "not base64!")
    assertEquals("onSessionDidFail", dart.take()[1].first)
  }

  @Test
  fun othersJoinAndLeave() {
    join()
    val b = Peer(user("B"))
    // B's connect makes the plugin send the full user list, own user first.
    assertEquals(listOf(users("A" to a, "B" to b.id)), dart.take())
    // A's session gets onConnectionDestroyed, and Dart gets the list without B.
    b.session.disconnect()
    assertEquals(listOf(users("A" to a)), dart.take())
  }

  @Test
  fun othersStreamsAreSubscribed() {
    // B publishes before A joins, so A's connect delivers B's existing stream; the check covers
    // join's messages from onCreateStream on.
    val b = Peer(user("B")).apply { session.publish(publisher) }
    // Subscribing to B yields onCreateStream, B in the unmuted list, and onSubscriberConnect keyed
    // by B's connection id with B's user data.
    val subscribed = listOf("onCreateStream" to null, unmuted("B" to b.id), "onSubscriberConnect" to mapOf(b.id to mapOf("name" to "B")))
    assertEquals(subscribed, join().drop(4))
    b.session.unpublish(b.publisher)
    // B leaves the unmuted list before onDestroyStream.
    assertEquals(listOf(unmuted(), "onDestroyStream" to null), dart.take())
    b.session.publish(b.publisher)
    // Publishing again gives the same three messages, so a dropped stream can be subscribed anew.
    assertEquals(subscribed, dart.take())
    Peer("not json").apply { session.publish(publisher) }
    // A peer whose data is not JSON is left out of the user list, and its stream ends in
    // onSubscriberDidFail instead of onSubscriberConnect.
    assertEquals(listOf(users("A" to a, "B" to b.id), "onCreateStream" to null, "onSubscriberDidFail" to null), dart.take())
  }

  @Test
  fun othersMuteAndUnmute() {
    val b = Peer(user("B")).apply { session.publish(publisher) }
    join()
    // B changes audio after A subscribed, so A's subscriber gets audio disabled or enabled, which
    // Dart sees as a new unmuted list.
    b.publisher.setPublishAudio(false)
    assertEquals(listOf(unmuted()), dart.take())
    b.publisher.setPublishAudio(true)
    assertEquals(listOf(unmuted("B" to b.id)), dart.take())
  }

  @Test
  fun moderatorSignalsReachDart() {
    join()
    val b = Peer(user("B"))
    // The request holds a null, an array and a nested object, to check that they arrive as null, a
    // list and a map.
    val request = """{"name":"B","photo":null,"tags":["x",{"age":3}]}"""
    // Signals reach every session in the room; the test expects four Dart methods for the first
    // four types and nothing for OTHER.
    for (type in listOf("REQUEST_TO_JOIN", "FINISH_SESSION", "MUTE", "DISCONNECT", "OTHER")) b.session.sendSignal(type, request)
    val user = mapOf("name" to "B", "photo" to null, "tags" to listOf("x", mapOf("age" to 3)))
    val signals = listOf("onFinishSession", "onForceUnpublish", "onForceDisconnect").map { it to null }
    // drop(1) skips the user list that B's joining sends.
    assertEquals(listOf("onRequestToJoin" to mapOf("user" to user)) + signals, dart.take().drop(1))
  }

  @Test
  fun publishingMutingAndUnpublishing() {
    // A second Dart is a second plugin and service in the same room, standing for B's app;
    // b.take() clears what B got from the joins.
    val b = Dart()
    join(b, "B")
    join()
    b.take()
    // A soft unmute does not publish: with no stream it answers error 2, while
    // unmutePublisherAudio below publishes.
    dart.call("softUnmutePublisherAudio")
    assertEquals(listOf(muted(true), "error" to listOf("2", "No stream")), dart.take())
    dart.call("unmutePublisherAudio")
    // muted false and ok come during the call; the stream creation and another muted false follow
    // from the looper.
    assertEquals(listOf(muted(false), ok, "onCreatePublisherStream" to null, muted(false)), dart.take())
    // B subscribes to A's new stream just as to a Peer's.
    assertEquals(listOf("onCreateStream" to null, unmuted("A" to a), "onSubscriberConnect" to mapOf(a to mapOf("name" to "A"))), b.take())
    dart.call("mutePublisherAudio")
    // Muting keeps the stream, so B only sees A leave the unmuted list, with no onDestroyStream.
    assertEquals(listOf(muted(true), ok), dart.take())
    assertEquals(listOf(unmuted()), b.take())
    dart.call("unmutePublisherAudio")
    dart.call("softUnmutePublisherAudio")
    // Once the stream exists, softUnmute answers ok like a plain unmute.
    assertEquals(listOf(muted(false), ok, muted(false), ok), dart.take())
    // B sees A unmuted once, because the second call leaves the stream's audio unchanged.
    assertEquals(listOf(unmuted("A" to a)), b.take())
    dart.call("unpublish")
    assertEquals(listOf(muted(true), ok, unmuted(), "onDestroyPublisherStream" to null, muted(true)), dart.take())
    // Unpublish mutes first, so B gets an empty unmuted list from the audio change, another when
    // the stream is dropped, then onDestroyStream.
    assertEquals(listOf(unmuted(), unmuted(), "onDestroyStream" to null), b.take())
  }

  @Test
  fun publishingBeforeTheConnectionIsUpFails() {
    create()
    dart.call("unmutePublisherAudio")
    // create's connection is still pending, so publish fails with Session is not connected and
    // Dart gets onPublisherDidFail, then muted true; take(5) ignores the connection messages that
    // follow.
    assertEquals(listOf(ok, muted(false), ok, "onPublisherDidFail" to "Session is not connected", muted(true)), dart.take().take(5))
  }

  @Test
  fun activeSpeakerFollowsTheAudioLevels() {
    val b = Peer(user("B")).apply { session.publish(publisher) }
    join()
    fun speakers(microphone: PublisherKit, level: Float): List<Any?> {
      // 20 equal samples give one expected change, so the plugin reports the active user when it
      // changes, not for every level.
      repeat(20) { microphone.captureAudioLevel(level) }
      return dart.take().filter { it.first == "onActiveUserChanged" }.map { it.second }
    }
    fun speaking(name: String, id: String, isSpeaking: Boolean) = listOf(mapOf("activeUser" to list(name to id)[0], "isSpeaking" to isSpeaking))
    assertEquals(speaking("B", b.id, true), speakers(b.publisher, 0.5f))
    assertEquals(speaking("B", b.id, false), speakers(b.publisher, 0f))
    dart.call("unmutePublisherAudio")
    dart.take()
    // The plugin's private service field, and the private publisher field in it, hold A's
    // microphone once it is published.
    val microphone = dart.plugin.field("service").field("publisher") as PublisherKit
    assertEquals(speaking("A", a, true), speakers(microphone, 0.5f))
    // Muting reports A as no longer speaking, while B is the loudest left; A's microphone then no longer counts
    dart.call("mutePublisherAudio")
    assertEquals(speaking("A", a, false), speakers(microphone, 0.5f))
  }

  @Test
  fun destroyResetAndDetachLeaveTheRoom() {
    val b = Dart()
    join(b, "B")
    // Each way of leaving, with null meaning detach, must leave B with a user list of B alone;
    // detach answers nothing, so Dart gets no ok.
    for (method in listOf("destroy", "reset", null)) {
      join()
      b.take()
      method?.let { dart.call(it) } ?: dart.detach()
      assertEquals(listOfNotNull(method?.let { ok }), dart.take())
      assertEquals(listOf(users("B" to b.id)), b.take())
    }
    // Detach asks Android to stop OpenTokService, as the recorded stop shows.
    assertEquals(OpenTokService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
