/*
 * Something that registers its method channel, by name, on a messenger.
 */
package plugin

import io.flutter.plugin.common.BinaryMessenger

interface ServicePlugin {
  fun initChannel(messenger: BinaryMessenger, channelName: String)
}
