package com.valdanor.pinduoduo.command_center.internal.command;

/**
 * A server command: its type (such as "pull_app_log") and its payload, a JSON text that the
 * type's listener reads.
 */
public class BaseCommand {
    public String type;
    public String payload;
}
