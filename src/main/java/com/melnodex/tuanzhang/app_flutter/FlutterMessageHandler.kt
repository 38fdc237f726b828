package com.melnodex.tuanzhang.app_flutter

import com.valdanor.logger.Logger2 as Logger
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Handler of the bridge's message channel: messages are logged and answered with no data.
 */
class FlutterMessageHandler : BasicMessageChannel.MessageHandler<Any> {

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        Logger.i("FlutterActivity", "onMessage, message = %s", message)
        reply.reply(null)
    }
}
