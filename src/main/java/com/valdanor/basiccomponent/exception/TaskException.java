/*
 * Checked exception, not an IOException, that carries only a message.
 */
package com.valdanor.basiccomponent.exception;

public class TaskException extends Exception{
    public TaskException(String msg){
        super(msg);
    }
}
