/*
 * Callback run for every command whose method name it was registered under.
 */
package com.minonix.iportal.broadcast;

/**
 * 命令的执行者，按命令名在CommandFactory中注册
 */
public interface CommandExecutor {

	void execute(Command command);
}
