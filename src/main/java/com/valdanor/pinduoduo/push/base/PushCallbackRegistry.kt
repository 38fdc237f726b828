/*
 * Holds one shared, duplicate-free set of callback listeners. Iteration sees a snapshot, so
 * concurrent adds never break it.
 */
package com.valdanor.pinduoduo.push.base

import java.util.concurrent.CopyOnWriteArraySet

val listeners = CopyOnWriteArraySet<PushCallbackListener>()
