package com.valdanor.pinduoduo.command_center;

import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

/**
 * Handles the server commands of the type it is added for; true when handled.
 */
public interface CommandListener {
    boolean onCommand(BaseCommand baseCommand);
}
