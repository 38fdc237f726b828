/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.melnodex.tuanzhang.app_personal;

public final class NetworkStatusSwitchMap {
}
