/*
 * Empty AppCore.AppDelegate implementation that adds no behaviour of its own.
 */
package com.melnodex.tuanzhang.app;

import com.valdanor.pinduoduo.appcore.AppCore;

public class DefaultListenerImpl implements AppCore.AppDelegate {
}
