/*
 * Builds the ongoing, low-importance notification that a foreground service shows while an audio
 * room runs, creating its notification channel first.
 */
package plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context

object NotificationHelper {
  private const val channelId = "OpenTokService:Notification"

  fun getIconName(): String {
    return "ic_notification"
  }

  fun getNotification(service: Service, context: Context, icon: Int): Notification {
    val channel = NotificationChannel(channelId, "Audio room", NotificationManager.IMPORTANCE_LOW)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    return Notification.Builder(service, channelId)
      .setSmallIcon(icon)
      .setContentTitle("Audio room in progress")
      .setOngoing(true)
      .build()
  }
}
