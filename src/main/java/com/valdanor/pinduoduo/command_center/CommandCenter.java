package com.valdanor.pinduoduo.command_center;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each server command to the listeners added for its type.
 */
public class CommandCenter {
    private static final String TAG = "CommandCenter";
    private static final CommandCenter instance = new CommandCenter();

    private final Map<String, List<CommandListener>> listeners = new ConcurrentHashMap<>();

    public static CommandCenter getInstance() {
        return instance;
    }

    public void addCommandListener(String type, CommandListener listener) {
        List<CommandListener> list = listeners.get(type);
        if (list == null) {
            listeners.putIfAbsent(type, new CopyOnWriteArrayList<>());
            list = listeners.get(type);
        }
        list.add(listener);
    }

    /**
     * True when a listener of the command's type handled it.
     */
    public boolean dispatch(BaseCommand command) {
        List<CommandListener> list = command == null || command.type == null ? null : listeners.get(command.type);
        if (list == null) {
            Logger2.info(TAG, "no listener for command %s", command == null ? null : command.type);
            return false;
        }
        boolean handled = false;
        for (CommandListener listener : list) {
            handled |= listener.onCommand(command);
        }
        return handled;
    }
}
