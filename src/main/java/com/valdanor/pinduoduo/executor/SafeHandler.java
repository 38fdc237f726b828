package com.valdanor.pinduoduo.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Wraps one android.os.Handler fixed at construction. Methods forward to it, so Handler rules on
 * loopers, message reuse and removal apply unchanged.
 */
public class SafeHandler {

    final Handler handler;

    SafeHandler(ThreadBiz group, Looper looper) {
        this(group, looper, false);
    }

    /**
     * @param async 未使用，创建的handler不是异步的
     */
    SafeHandler(ThreadBiz group, Looper looper, boolean async) {
        // A plain Handler with no callback and no dispatcher.
        handler = createHandler(looper, async);
    }


    @Deprecated
    SafeHandler(ThreadBiz group, Looper looper, final MessageCallback callback) {
        this(group, looper, callback, false);
    }

    @Deprecated
    SafeHandler(ThreadBiz group, Looper looper, final MessageCallback callback, boolean async) {
        // The adapter reports every message as handled, so Handler.handleMessage is not reached.
        // Posted Runnables still run directly.
        handler = createCallbackHandler(looper, new CallbackAdapter(callback), async, null);
    }

    SafeHandler(ThreadBiz group, Looper looper, Handler.Callback callback, boolean async, Dispatcher dispatcher) {
        this.handler = createCallbackHandler(looper, callback, async, dispatcher);
    }

    /**
     * Both factories are called from the constructors, so an override runs before the subclass's
     * own fields are initialised.
     */
    Handler createHandler(Looper looper, boolean async) {
        return new Handler(looper);
    }

    Handler createCallbackHandler(Looper looper, Handler.Callback callback, boolean async, Dispatcher dispatcher) {
        // dispatcher may be null, in which case DispatchHandler behaves like a plain Handler with
        // the callback.
        return new DispatchHandler(looper, callback, async, dispatcher);
    }

    public Looper getLooper() {
        return handler.getLooper();
    }

    /**
     * 将给定runnable的消息添加到消息队列。
     *
     * @param name     名称
     * @param runnable 可运行的已添加
     *
     * @return 如果postTask()返回true并成功地在消息队列上放置了Runnable；否则，如果looper正在退出，则返回false。请注意，即使返回了true，也无法保证postTask()返回的Runnable将由其处理程序运行。例如，如果处理程序在返回true之后但在消息出现前正在退出队列之前期满，剩余的消息对象（包括任务运行）将丢失，并且任务将永远不会处理.
     */
    public boolean postTask(String name, Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * 将给定runnable的消息添加到消息队列。
     *
     * @param name     名称
     * @param runnable 可运行的已添加
     * @param delay    将任务发送到消息队列之前的延迟时间（以毫秒为单位）
     *
     * @return 如果postTask()返回true并成功地在消息队列上放置了Runnable；否则，如果looper正在退出，则返回false。请注意，即使返回了true，也无法保证postTask()返回的Runnable将由其处理程序运行。例如，如果处理程序在返回true之后但在消息出现前正在退出队列之前期满，剩余的消息对象（包括任务运行）将丢失，并且任务将永远不会处理.
     */
    public boolean postTaskDelayed(String name, Runnable runnable, long delay) {
        return handler.postDelayed(runnable, delay);
    }

    /**
     * 将给定runnable的消息添加到消息队列。
     *
     * @param name     名字
     * @param runnable 可运行的已添加
     * @param delay    将任务发送到消息队列之前的延迟时间（以毫秒为单位）
     *
     * @return 如果postTask()返回true并成功地在消息队列上放置了Runnable；否则，如果looper正在退出，则返回false。请注意，即使返回了true，也无法保证postTask()返回的Runnable将由其处理程序运行。例如，如果处理程序在返回true之后但在消息出现前正在退出队列之前期满，剩余的消息对象（包括任务运行）将丢失，并且任务将永远不会处理.
     */
    public boolean postNamedTaskDelayed(String name, String tag, Runnable runnable, long delay) {
        return handler.postDelayed(runnable, delay);
    }

    /**
     * 将给定runnable的消息添加到消息队列。
     *
     * @param name     名字
     * @param runnable 可运行的已添加
     *
     * @return 如果postTask()返回true并成功地在消息队列上放置了Runnable；否则，如果looper正在退出，则返回false。请注意，即使返回了true，也无法保证postTask()返回的Runnable将由其处理程序运行。例如，如果处理程序在返回true之后但在消息出现前正在退出队列之前期满，剩余的消息对象（包括任务运行）将丢失，并且任务将永远不会处理.
     */
    public boolean postNamedTask(String name, String tag, Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postAtFrontOfQueue(String name, Runnable runnable) {
        // Jumps ahead of every pending message, so it can reorder work already queued on this
        // looper.
        return handler.postAtFrontOfQueue(runnable);
    }

    /**
     * @param uptimeMillis The absolute time at which the message should be
     *                     sent, in milliseconds since boot.
     */
    public boolean postAtTime(String name, Runnable runnable, long uptimeMillis) {
        return handler.postAtTime(runnable, uptimeMillis);
    }

    public boolean postAtTimeWithToken(String name, Runnable runnable, Object tag, long uptimeMillis) {
        // tag is the token later matched by removeTasksAndMessages(tag).
        return handler.postAtTime(runnable, tag, uptimeMillis);
    }

    public boolean postDelayedWithToken(String name, Runnable runnable, Object tag, long uptimeMillis) {
        // The last argument is a delay from now, not an uptime. It goes to
        // Handler.postDelayed(Runnable, Object, long), which exists only from API level 28.
        return handler.postDelayed(runnable, tag, uptimeMillis);
    }

    public boolean sendMessageDelayed(String name, Message msg, long delayMillis) {
        return handler.sendMessageDelayed(msg, delayMillis);
    }

    public boolean sendEmptyMessage(String name, int what) {
        return handler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageDelayed(String name, int what, long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessage(String name, Message msg) {
        return handler.sendMessage(msg);
    }


    /**
     * 删除具有给定what代码的挂起消息。
     *
     * @param what what
     */
    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Remove any pending posts of runnable runnable that are in the message
     * queue.
     *
     * @param runnable 删除posts的Runnable
     */
    public void removeTask(Runnable runnable) {
        // Matches by instance, so only the same Runnable object that was posted is removed.
        handler.removeCallbacks(runnable);
    }

    /**
     * @see android.os.Handler#removeCallbacksAndMessages(Object)
     * Remove any pending posts of runnables and messages with given token that
     * are in the message queue.
     */
    public void removeTasksAndMessages(Object token) {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(token);
    }

    /**
     * @param name 名字
     * @param what   what
     * @param arg1   arg1
     * @param arg2   arg2
     * @param obj    obj
     *
     * @return A Message from the global message pool.
     */
    public Message obtainMessage(String name, int what, int arg1, int arg2, Object obj) {
        // The message's target is this handler, so sendToTarget delivers it here.
        return Message.obtain(handler, what, arg1, arg2, obj);
    }

    /**
     * @param name 名字
     * @param what   what
     *
     * @return A Message from the global message pool.
     */
    public Message obtainEmptyMessage(String name, int what) {
        return Message.obtain(handler, what);
    }

    /**
     * @param name     名字
     * @param runnable 任务
     *
     * @return A Message from the global message pool.
     */
    public Message obtainRunnableMessage(String name, Runnable runnable) {
        return Message.obtain(handler, runnable);
    }


    /**
     * Check if there are any pending posts of messages with code what in the
     * message queue.
     *
     * @param what 消息的{@link android.os.Message#what what}字段
     * @return
     */
    public boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    public Handler getHandler() {
        return handler;
    }

    public interface MessageCallback {
        void handleMessage(Message msg);
    }

    /**
     * Always returns true, so the Handler treats each message as consumed.
     */
    static class CallbackAdapter implements Handler.Callback {

        private final MessageCallback callback;

        CallbackAdapter(MessageCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            callback.handleMessage(msg);
            return true;
        }
    }

    /**
     * The default just forwards. An override must still call the callback, or the message is
     * dropped. It can wrap the call, for example to time it.
     */
    public static class Dispatcher {

        public void dispatch(DispatchCallback callback, Message msg) {
            callback.onDispatch(msg);
        }

        public void handle(DispatchCallback callback, Message msg) {
            callback.onHandle(msg);
        }

        public interface DispatchCallback {
            void onDispatch(Message msg);

            void onHandle(Message msg);
        }
    }

    /**
     * With a dispatcher, a message can pass it twice. dispatch sees every message; handle sees
     * only those not consumed by a posted Runnable or by a Callback returning true.
     */
    static class DispatchHandler extends Handler implements Dispatcher.DispatchCallback {

        private Dispatcher dispatcher;

        public DispatchHandler(Looper looper, Callback callback, boolean async, Dispatcher dispatcher) {
            super(looper, callback);
            this.dispatcher = dispatcher;
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (dispatcher != null) {
                dispatcher.dispatch(this, msg);
            } else {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (dispatcher != null) {
                dispatcher.handle(this, msg);
            } else {
                super.handleMessage(msg);
            }
        }

        @Override
        public void onDispatch(Message msg) {
            // Calls super rather than this.dispatchMessage, which would route back into the
            // dispatcher and recurse without end.
            super.dispatchMessage(msg);
        }

        @Override
        public void onHandle(Message msg) {
            super.handleMessage(msg);
        }
    }
}
