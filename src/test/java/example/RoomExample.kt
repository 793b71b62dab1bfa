package example

import com.melvofen.skilledspace.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// Does the Flutter engine's part under Robolectric: attaches the plugin, lets Android create the service it
// asks for, and plays Dart, printing all that Dart receives
@RunWith(RobolectricTestRunner::class)
class RoomExample {
  @Test
  fun run() {
    val dart = Dart(print = true)
    // Creates the service from the intent the plugin started, as Android would.
    Robolectric.buildService(OpenTokService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create()
    dart.call("create", mapOf("apiKey" to "key", "sessionId" to "example-room", "token" to token(user("Ada"))))
    // take runs the posted callbacks, so the room's messages print here.
    dart.take()
    dart.call("destroy")
    dart.take()
    // Detaching ends the session and stops the service.
    dart.detach()
  }
}
