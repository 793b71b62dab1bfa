/*
 * Connects the Flutter engine's lifecycle to OpenTokService. On attach it gives a new service
 * object the app context and the engine's messenger for its channel, then asks Android to start
 * the service in the foreground. On detach it ends the session and stops the service.
 */
package com.melvofen.skilledspace

import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin

// The Flutter engine attaches this plugin, which hands the channel to OpenTokService
class OpenTokPlugin: FlutterPlugin {
  private var service: OpenTokService? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val context = binding.applicationContext
    service = OpenTokService()
    service?.setContext(context)?.initChannel(binding.binaryMessenger, OpenTokService.getChannelTag())
    // Android builds its own OpenTokService from this intent, a different object from service,
    // which is the one holding the channel.
    context.startForegroundService(Intent(context, OpenTokService::class.java))
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    service?.endSession()
    service = null
    val context = binding.applicationContext
    context.stopService(Intent(context, OpenTokService::class.java))
  }
}
