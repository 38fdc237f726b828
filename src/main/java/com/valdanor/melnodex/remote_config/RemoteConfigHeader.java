/*
 * Marker type with no members; RemoteConfigProxy.header returns an empty implementation of it.
 */
package com.valdanor.melnodex.remote_config;

public interface RemoteConfigHeader {
}
