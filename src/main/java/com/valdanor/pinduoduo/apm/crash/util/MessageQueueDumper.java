/*
 * Produces a text dump of the messages pending on the main thread's looper queue by reading
 * framework-private fields through reflection. The singleton looks up the three fields once, when
 * the class is loaded. Each dump fetches the head message of the main queue and then follows each
 * message's next link recursively, appending one toString line per message. Failures are logged
 * rather than thrown, so a dump can come back partial or empty.
 */
package com.valdanor.pinduoduo.apm.crash.util;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.lang.reflect.Field;

public class MessageQueueDumper {
    private static final String TAG = "Papm.MsgQueueHooker";

    private Field mainQueueField;
    private Field messagesField;
    private Field nextField;

    private static MessageQueueDumper instance = new MessageQueueDumper();

    private MessageQueueDumper() {
        mainQueueField = findField(Looper.class, "mQueue");
        messagesField = findField(MessageQueue.class, "mMessages");
        nextField = findField(Message.class, "next");
    }

    public static MessageQueueDumper getInstance() {
        return instance;
    }

    public String dumpMessageQueue() {
        StringBuilder builder = new StringBuilder();
        traverseMessages(getHeadMessage(), builder, 0);
        return builder.toString();
    }

    /**
     * The depth value counts messages already visited, so at most 50 lines are appended: depths 0
     * to 49 are written, and depth 50 returns. A queue of 80 messages therefore stops after its
     * 50th message. If formatting one message fails, the walk still moves on to the next one.
     */
    private void traverseMessages(Message msg, StringBuilder builder, int depth) {
        if (msg == null) {
            PapmLogger.logInfo(TAG, "traversalMsgInMsgQueue msg == null");
            return;
        }

        if (depth == 50) {
            PapmLogger.logInfo(TAG, "traversalMsgInMsgQueue too many msg.");
            return;
        }

        try {
            builder.append(msg.toString());
            builder.append("\n");
        } catch (Throwable tr) {
            PapmLogger.logInfoWithThrowable(TAG, "traversalMsgInMsgQueue append msg info error.", tr);
        }

        try {
            Message nextMsg = (Message) nextField.get(msg);
            traverseMessages(nextMsg, builder, depth + 1);
        } catch (Throwable e) {
            PapmLogger.logInfoWithThrowable(TAG, "traversalMsgInMsgQueue error.", e);
        }
    }

    /**
     * Returns null if the queue or its head cannot be read, which makes the dump an empty string.
     */
    private Message getHeadMessage() {
        try {
            MessageQueue messageQueue = (MessageQueue) mainQueueField.get(Looper.getMainLooper());
            Message headMessage = (Message) messagesField.get(messageQueue);
            PapmLogger.logInfo(TAG, "hookMainThreadMsgQueue success");
            return headMessage;
        } catch (Throwable e) {
            PapmLogger.logInfoWithThrowable(TAG, "hookMainThreadMsgQueue error.", e);
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the field is absent. The setAccessible call is needed
     * to read fields that are not public.
     */
    private static Field findField(Class clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field;
        } catch (Throwable e) {
            PapmLogger.logInfoFormat(TAG, "findField error.", e.getMessage());
            return null;
        }
    }

}
