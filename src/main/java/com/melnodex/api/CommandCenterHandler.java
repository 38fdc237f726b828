package com.melnodex.api;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.command_center.CommandCenter;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

/**
 * Titan push handler for server commands (biz type 250001, registered in
 * TitanPushHandlerCollection): the body is a command, {"type": ..., "payload": ...}, handed to
 * the CommandCenter.
 */
public class CommandCenterHandler implements ITitanPushHandler {
    @Override
    public boolean handleMessage(TitanPushMessage titanPushMessage) {
        try {
            BaseCommand command = new Gson().fromJson(titanPushMessage.msgBody, BaseCommand.class);
            return CommandCenter.getInstance().dispatch(command);
        } catch (RuntimeException e) {
            Logger2.error("CommandCenterHandler", "bad command " + titanPushMessage, e);
            return false;
        }
    }
}
