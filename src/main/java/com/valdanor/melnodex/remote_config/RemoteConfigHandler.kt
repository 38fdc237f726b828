/*
 * Implements ConfigDefaults with an empty body, adding nothing of its own.
 */
package com.valdanor.melnodex.remote_config

import com.valdanor.pinduoduo.arch.config.mango.ConfigDefaults

class RemoteConfigHandler : ConfigDefaults {

}
