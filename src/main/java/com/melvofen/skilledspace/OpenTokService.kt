/*
 * Runs an OpenTok audio session inside an Android foreground service and bridges it to Flutter
 * over a MethodChannel. Dart calls arrive in handleMethodCall, which builds and connects the
 * Session and creates, mutes or unpublishes the publisher. SDK callbacks land in the listener
 * objects, which update shared maps keyed by connection id and push events back through
 * invokeChannel. Audio-level callbacks feed updateAudioLevel, which smooths each level and lets
 * updateActiveUser pick the loudest speaker. setContext must be called before "create", because
 * the builders use the stored context, and invokeChannel drops every event while no session
 * exists.
 */
package com.melvofen.skilledspace

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import com.opentok.android.AudioDeviceManager
import com.opentok.android.BaseAudioDevice
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.SubscriberKit
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import plugin.JsonParser
import plugin.NotificationHelper
import plugin.ServicePlugin

/**
 * Serves both as the Android Service that holds the foreground notification and wake lock, and as
 * the ServicePlugin whose initChannel connects the Dart channel.
 */
class OpenTokService: Service(), ServicePlugin {
    companion object {
      private var wakeLockTag = "OpenTokService:Wakelock"
      private var channelTag = "OpenTokService:Channel"

      /**
       * Exposes channelTag to callers outside the class; nothing in this class reads the tag
       * itself.
       */
      fun getChannelTag(): String{
        return channelTag;
      }
    }

    /**
     * Set only through setContext; the Session, Subscriber and Publisher builders receive it as
     * is.
     */
    private var context: Context? = null
    private var methodChannel: MethodChannel?  = null
    private var session: Session? = null 
    private var publisher: PublisherKit? = null
    /**
     * Connection id last announced as the active speaker; cleared when that participant is removed
     * or the state is reset.
     */
    private var activeConnectionId: String? = null
    /**
     * Speaking flag from the last updateActiveUser run, compared so that unchanged states are not
     * re-sent.
     */
    private var isSpeaking = false
    /**
     * These maps share connection ids as keys: remote subscribers, every known connection (the
     * source of user data), smoothed audio levels, and whether each remote stream has audio.
     */
    private var subscribers: MutableMap<String, SubscriberKit> = mutableMapOf()
    private var connections: MutableMap<String, Connection> = mutableMapOf()
    private var audioLevels: MutableMap<String, Float> = mutableMapOf()
    private var unmutedStates: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Assigned in onCreate through acquireWakeLock; releaseWakeLock reads it, so onCreate must
     * have run first.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    
    /**
     * Keeps connections in step with participants joining and leaving, and sends the full user
     * list after each change.
     */
    private val connectionListener = object  : Session.ConnectionListener{
      override fun onConnectionCreated(session: Session?, connection: Connection?){
        if (connection !== null){
          connections[connection.connectionId] = connection
          notifyUsersChanged()
        }
      }

      override fun onConnectionDestroyed(session: Session?, connection: Connection?){
        if (connection !== null){
          connections.remove(connection.connectionId)
          notifyUsersChanged()
        }
      }
    }

  /**
   * Maps each known signal type to a Dart event and ignores unknown types; for REQUEST_TO_JOIN the
   * payload is parsed as user data, or sent as null when there is no payload.
   */
  private val signalListener = object  : Session.SignalListener{

            override fun onSignalReceived(
                session: Session?,
                type: String?,
                data: String?,
                connection: Connection?
            ) {
          if (type == "REQUEST_TO_JOIN") {
          invokeChannel(
            "onRequestToJoin", mapOf("user" to data?.let { JsonParser.parseUserData(it) })
          )
        }
        if (type == "FINISH_SESSION") {
          invokeChannel("onFinishSession", null)
        }
        if (type == "MUTE") {
          invokeChannel("onForceUnpublish", null);
        }
        if (type == "DISCONNECT") {
          invokeChannel("onForceDisconnect", null)
         }
       }

  }
    private val sessionListener = object  : Session.SessionListener{
       override fun onConnected(session: Session) {
        // Clears the per-session maps and the publisher before the local connection is added.
        subscribers  = mutableMapOf()
        connections = mutableMapOf()
        publisher = null
        activeConnectionId = null
        audioLevels = mutableMapOf()

        // The local connection is added so that it appears in the user list and so that
        // updateActiveUser can look up the local user's data.
        session.connection?.let { connection ->
            connections[connection.connectionId] = connection
            notifyUsersChanged()
        }
        invokeChannel("onSessionConnect", null)
      }

      override fun onDisconnected(session: Session) {
        // The event is sent before resetState, because resetState nulls session and invokeChannel
        // drops events from then on.
        invokeChannel("onSessionDisconnect", null)
        resetState()
      }

      override fun onError(session: Session, opentokError: OpentokError) {
        // Same order as onDisconnected, for the same reason: report first, then clear.
        invokeChannel("onSessionDidFail", opentokError.getMessage())
        resetState()
      }

      override fun onStreamDropped(session: Session, stream: Stream) {
        // Participant state is cleared before Dart is told that the stream is gone.
        removeParticipant(stream.connection.connectionId)
        invokeChannel("onDestroyStream", null)
      }

      override fun onStreamReceived(session: Session, stream: Stream) {
        subscribeToStream(stream)
        // The initial audio state comes from the stream; later changes arrive through
        // streamListener.
        unmutedStates[stream.connection.connectionId] = stream.hasAudio()
        invokeChannel("onCreateStream", null)
      }
    }

     private val subscriberListener = object : SubscriberKit.SubscriberListener {
      override fun onConnected(subscriberKit: SubscriberKit?) {
              // Connection data is parsed into user data; only if data, parsed user and id all
              // exist is the subscriber registered, otherwise Dart gets onSubscriberDidFail.
              val data = subscriberKit?.stream?.connection?.data
              val userData = data?.let { JsonParser.parseUserData(it) }
              val connectionId = subscriberKit?.stream?.connection?.connectionId

              if (data != null && userData != null && connectionId != null) {
                  if (subscriberKit != null) {
                      subscriberKit.setAudioLevelListener(object : SubscriberKit.AudioLevelListener {
                          override fun onAudioLevelUpdated(subscriber: SubscriberKit, audioLevel: Float) {
                              // The id is read on each update, so levels feed the same smoothing
                              // used for the publisher.
                              subscriber.stream?.connection?.connectionId?.let { id ->
                                  updateAudioLevel(audioLevel, id)
                              }
                          }
                      })
                      // Stored only after connecting, so notifyUnmutedUsers lists connected
                      // subscribers only.
                      subscribers[connectionId] = subscriberKit
                      notifyUnmutedUsers()
                  }

                  invokeChannel(
                      "onSubscriberConnect",
                      mapOf(connectionId to userData)
                  )

              } else {
                  invokeChannel("onSubscriberDidFail", null)
              }
          }
        override fun onDisconnected(subscriberKit: SubscriberKit?) {
        }
        override fun onError(subscriberKit: SubscriberKit?, opentokError: OpentokError?) {
          // The participant's map entries are dropped before the error is reported.
          subscriberKit?.stream?.connection?.connectionId?.let {   removeParticipant(it)}
          invokeChannel("onSubscriberDidFail",opentokError?.getMessage())
        }
     }

      /**
       * Only audio on/off changes are tracked; the reconnect and disconnect callbacks do nothing.
       */
      private val streamListener = object : SubscriberKit.StreamListener {
          override fun onReconnected(subscriberKit: SubscriberKit?) {
          }
          override fun onDisconnected(subscriberKit: SubscriberKit?) {
          }
          override fun onAudioDisabled(subscriberKit: SubscriberKit?) {
              subscriberKit?.stream?.connection?.connectionId?.let { connectionId ->
                  unmutedStates[connectionId] = false
                  notifyUnmutedUsers()
              }
          }

          override fun onAudioEnabled(subscriberKit: SubscriberKit?) {
              subscriberKit?.stream?.connection?.connectionId?.let { connectionId ->
                  unmutedStates[connectionId] = true
                  notifyUnmutedUsers()
              }
          }
      }
    
     private val publisherListener = object : PublisherKit.PublisherListener{
          override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
              // Each path that loses the publisher nulls it and sends muted true, which keeps
              // Dart's mute state in step.
              publisher = null
              val connectionId = publisherKit.stream?.connection?.connectionId
              if (connectionId != null) {
                  removeParticipant(connectionId)
                  // removeParticipant deleted the level, and this line re-adds it at -1, below any
                  // measured level, so any participant with a real level beats this id as loudest.
                  audioLevels[connectionId] = -1.0f
                  updateActiveUser()
              }
              invokeChannel("onPublisherDidFail", opentokError.getMessage())
              invokeChannel("muted", mapOf("muted" to true))
          }

          override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
          publisher = publisherKit
          publisherKit.setAudioLevelListener(object : PublisherKit.AudioLevelListener {
              override fun onAudioLevelUpdated(publisher: PublisherKit, audioLevel: Float) {
                  val connectionId = publisher.stream?.connection?.connectionId
                  // Samples are ignored while audio publishing is off, so a muted local user
                  // cannot become the active speaker.
                  if (connectionId != null && publisher.publishAudio) {
                      updateAudioLevel(audioLevel, connectionId)
                  }
              }
          })

            invokeChannel("onCreatePublisherStream",null)
            // muted false is sent only when the new publisher is publishing audio.
            if (publisher?.publishAudio == true) {
              invokeChannel("muted", mapOf("muted" to false))
            }
      }

      override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
            publisher = null
            removeParticipant(stream.connection.connectionId)
            audioLevels[stream.connection.connectionId] = -1.0f
            updateActiveUser()
            invokeChannel("onDestroyPublisherStream", null)
            invokeChannel("muted", mapOf("muted" to true))
      }
    }

  private fun notifyUsersChanged() {
    // Includes every connection, the local one too; entries for which parseUserWithId returns null
    // are skipped.
    val userList = connections.mapNotNull { (id, connection) ->
        val data = connection.data
        JsonParser.parseUserWithId(data, id)
    }
    invokeChannel("onUsersChanged", mapOf("users" to userList))
  }

  private fun subscribeToStream(stream: Stream){
      // Build or subscribe failures are reported to Dart as onReceiveError instead of escaping
      // into the SDK callback.
      try {
        val subscriber = SubscriberKit.Builder(context, stream).build()
        subscriber.setSubscriberListener(subscriberListener)
        subscriber.setStreamListener(streamListener)
        session?.subscribe(subscriber)
      }catch (e : Exception ){
        sendReceiveError(e);
      }
  }

  /**
   * Exceptions are not caught here; the caller reports them. The stream exists only after
   * onStreamCreated, which softUnmutePublisherAudio checks.
   */
  private fun publishStream(){
      val newPublisher = Publisher.Builder(context).build()
      newPublisher.setPublisherListener(publisherListener)
      session?.publish(newPublisher)
      publisher = newPublisher
  }

  private fun startForegroundNotification(){
      // Uses notification id 1; the icon is looked up by name among the app's drawable resources.
      startForeground(
        1,
        NotificationHelper.getNotification(
          this,
          getApplicationContext(),
          getResources().getIdentifier(NotificationHelper.getIconName(), "drawable", getPackageName())
        )
      )
  }

  private fun notifyUnmutedUsers() {
      // Only subscribers whose unmutedStates entry is true are listed; a missing entry counts as
      // muted.
      val unmutedUsers = subscribers
          .filterKeys { unmutedStates[it] == true }
          .mapNotNull { (id, subscriber) -> 
              subscriber.stream?.connection?.data?.let { 
                  JsonParser.parseUserWithId(it, id)
              }
          }

      invokeChannel("onUnMutedUsersChanged", mapOf("unmutedUsers" to unmutedUsers))
  }

  private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
      try {
        // An unknown method matches no branch and gets no reply; an exception in any branch goes
        // to the catch below, which re-sends the mute state and replies with an error.
        when (call.method) {
          "create" -> {
            // Calls without a map of arguments get no reply
            val arguments = call.arguments as? Map<*, *> ?: return

            val applicationId = arguments["apiKey"] as? String
            val sessionId = arguments["sessionId"] as? String
            val token = arguments["token"] as? String

            // All three values must be strings; any missing one gives error code "1".
            if (applicationId != null && sessionId != null && token != null) {
              session = Session.Builder(context, applicationId, sessionId).build()
              session?.setSessionListener(sessionListener)
              session?.setConnectionListener(connectionListener)
              session?.setSignalListener(signalListener)
              AudioDeviceManager.getAudioDevice().setOutputMode(BaseAudioDevice.OutputMode.Handset)
              session?.connect(token)
              // Success only means connecting has started; the outcome arrives later as
              // onSessionConnect or onSessionDidFail.
              result.success(null);
            } else {
              result.error("1", "Wrong arguments", null);
            }
          }

          "destroy" -> {
            // "destroy" and "reset" take the same steps: disconnect, clear state, reply.
            session?.disconnect()
            // Because session becomes null, events raised by the disconnect after this point are
            // dropped by invokeChannel.
            resetState()
            result.success(null);
          }

          "reset" -> {
            session?.disconnect()
            resetState()
            result.success(null);
          }

          "mutePublisherAudio" -> {
            // With no publisher nothing changes, but the call still succeeds.
            publisher?.let {
              it.setPublishAudio(false)
              invokeChannel("muted", mapOf("muted" to true))

              it.stream?.connection?.connectionId?.let { connectionId ->
                audioLevels[connectionId] = -1.0f
                updateActiveUser()
              }
            }

            result.success(null);
          }

          "unmutePublisherAudio" -> {
            // The first unmute creates and publishes a publisher; later ones only re-enable audio
            // on it.
            if (publisher == null) {
              try {
                publishStream()
                invokeChannel("muted", mapOf("muted" to false))
                result.success(null);
              } catch (exception: Exception) {
                invokeChannel("muted", mapOf("muted" to true))
                sendReceiveError(exception);

                // Error code "4" carries the exception's messages after Dart was told audio stays
                // muted.
                result.error(
                  "4", exception.message, exception.localizedMessage
                )
              }
            } else {
              publisher?.setPublishAudio(true)
              invokeChannel("muted", mapOf("muted" to false))
              result.success(null);
            }
          }

          "softUnmutePublisherAudio" -> {
            // Fails with code "2" when there is no publisher or its stream has not been created
            // yet; unlike unmutePublisherAudio it never publishes.
            if (publisher?.stream == null) {
              invokeChannel("muted", mapOf("muted" to true))
              result.error(
                "2", "No stream", null
              )
            } else {
              publisher?.setPublishAudio(true)
              invokeChannel("muted", mapOf("muted" to false))
              result.success(null);
            }
          }

          "unpublish" -> {
            // publisher stays set here; onStreamDestroyed nulls it once the SDK removes the
            // stream.
            publisher?.let {
                it.setPublishAudio(false)
                session?.unpublish(it)
              }

              invokeChannel("muted", mapOf("muted" to true))
              result.success(null)
          }
        }
      } catch (e: Exception) {
        // A publisher without a stream counts as muted; otherwise the state is muted unless audio
        // is being published, so no publisher also means muted.
        val muted = 
          if (publisher !== null && publisher?.stream == null) {
            true
          } else {
            publisher?.publishAudio != true
          }

        invokeChannel("muted", mapOf("muted" to muted))
        result.error(e.toString(), e.localizedMessage, e)
        sendReceiveError(e)
      }
  }

  /**
   * Sends the exception's localized message to Dart as onReceiveError.
   */
  private fun sendReceiveError(e: Exception) {
    invokeChannel(
      "onReceiveError",  e.localizedMessage
    ); 
  }

  private fun acquireWakeLock() {
    wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag)
    .apply {
      // Not reference counted, so a single release frees the lock however many times it was
      // acquired.
      setReferenceCounted(false)
      acquire()
    }
  }

  private fun releaseWakeLock() {
    if (wakeLock.isHeld) {
        wakeLock.release()
    }
  }

  /**
   * Binding is not offered; the service is started, not bound.
   */
  override fun onBind(intent: Intent?): IBinder? {
      return null
  }

  /**
   * Clears the session and all per-session maps; the wake lock, context, channel and isSpeaking
   * are kept.
   */
  private fun resetState() {
    session = null
    subscribers = mutableMapOf()
    connections = mutableMapOf()
    publisher = null
    activeConnectionId = null
    audioLevels = mutableMapOf()
    unmutedStates = mutableMapOf()
  }

  private fun removeParticipant(connectionId: String) {
        // The subscriber is removed before notifyUnmutedUsers runs, so the list that Dart receives
        // already excludes it.
        subscribers.remove(connectionId)
        notifyUnmutedUsers()
        audioLevels.remove(connectionId)
        unmutedStates.remove(connectionId)
        if (activeConnectionId == connectionId) {
            activeConnectionId = null
        }
    }

  private fun updateActiveUser() {
    // The entry with the highest smoothed level wins; with no entries, the current active user, if
    // any, is re-sent with isSpeaking false.
    val maxEntry = audioLevels.maxByOrNull { it.value }
    val maxConnectionId = maxEntry?.key

    if (maxConnectionId == null) {
        val arguments = activeConnectionId?.let { currentId ->
            val data = connections[currentId]?.data
            val userData = data?.let { JsonParser.parseUserWithId(it, currentId) }
            mapOf("activeUser" to userData, "isSpeaking" to false)
        } ?: mapOf("activeUser" to null, "isSpeaking" to false)

        invokeChannel("onActiveUserChanged", arguments)
        return
    }

    // Speaking means above 0.03: with levels {a: 0.05, b: 0.01}, a is chosen and 0.05 > 0.03, so a
    // is speaking.
    val isSpeaking = audioLevels[maxConnectionId]?.let { it > 0.03f } ?: false
    // Nothing is sent when both the loudest id and the speaking flag are unchanged.
    if (isSpeaking == this.isSpeaking && activeConnectionId == maxConnectionId) {
        return
    }
    // A new loudest participant replaces the active user only while speaking; a louder but silent
    // one does not.
    if (isSpeaking && maxConnectionId != activeConnectionId) {
        activeConnectionId = maxConnectionId
        connections[maxConnectionId]?.data?.let { data ->
            val userData = JsonParser.parseUserJsonWithId(JSONObject(data), maxConnectionId)
            val arguments = mapOf("activeUser" to userData, "isSpeaking" to isSpeaking)
            invokeChannel("onActiveUserChanged", arguments)
        }
    } else if (isSpeaking != this.isSpeaking && activeConnectionId != null) {
        val data = connections[activeConnectionId]?.data
        val userData = data?.let { JsonParser.parseUserWithId(it, activeConnectionId!!) }
        val arguments = mapOf("activeUser" to userData, "isSpeaking" to isSpeaking)
        invokeChannel("onActiveUserChanged", arguments)
    }
    this.isSpeaking = isSpeaking
  }

  private fun updateAudioLevel(audioLevel: Float, connectionId: String) {
    val previousLevel = audioLevels[connectionId] ?: -1.0f
    val smoothingFactor = 0.2f
    // Moving average, new = 0.8·previous + 0.2·sample; a first sample of 0.5 starts from -1,
    // giving 0.8·-1 + 0.2·0.5 = -0.7, so a newcomer needs several loud samples to pass 0.03.
    val smoothedLevel = (previousLevel * (1.0 - smoothingFactor) + audioLevel * smoothingFactor).toFloat()
    audioLevels[connectionId] = smoothedLevel
    updateActiveUser()
  }

  override fun initChannel(messenger: BinaryMessenger, channelName :String ) {
        val channel =
          MethodChannel(messenger, channelName)
        // A buffer size of zero means messages arriving before the handler is set are not kept.
        channel.resizeChannelBuffer(0)
        methodChannel = channel
        methodChannel?.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(
                call: MethodCall, result: MethodChannel.Result) {
                handleMethodCall(call, result)
            }
        })
    }
  /**
   * Disconnects, unpublishes any publisher still held, then clears the state.
   */
  fun endSession() {
      session?.disconnect()
      publisher?.let { session?.unpublish(it) }
      resetState()
  }

   /**
    * Returns this, so the call can be chained with initChannel.
    */
   fun setContext(context: Context): ServicePlugin{
    this.context = context;
    return this;
  }

  /**
   * The notification and wake lock are set up before the superclass onCreate.
   */
  override fun onCreate() {
      startForegroundNotification()
      acquireWakeLock()
      super.onCreate()
  }

  /**
   * After releasing the lock and removing the notification, the whole process is killed, which
   * ends any session with it.
   */
  override fun onDestroy() {
      releaseWakeLock()
      stopForeground(true);
      super.onDestroy();
      stopSelf();
      Process.killProcess(Process.myPid())
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
          // START_NOT_STICKY: the system does not recreate the service after killing it.
          return START_NOT_STICKY
  }

  fun invokeChannel(method: String, arguments: Any?) {
    // Before "create" or after resetState, events are silently dropped.
    if(session == null) return;
    methodChannel?.invokeMethod(method, arguments)
  }
}
