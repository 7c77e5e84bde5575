/*
 * Keeps one process-wide map from command method names to executors; register fills it and
 * getCommandExecutor looks up by the command's method.
 */
package com.minonix.iportal.broadcast;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令名到执行者的登记表。RegisterPushCmd在程序启动时登记，MessageExplainer按命令名取出执行者。
 */
public class CommandFactory {

	/**
	 * Created when the class loads, so getInstance always returns the same non-null registry.
	 */
	private static final CommandFactory instance = new CommandFactory();

	private Map<String, CommandExecutor> executors = new HashMap<String, CommandExecutor>();

	public static CommandFactory getInstance() {
		return instance;
	}

	private CommandFactory() {
	}

	public void register(String method, CommandExecutor executor) {
		// Registering a name again replaces the earlier executor, so only the last one for a name
		// is kept.
		executors.put(method, executor);
	}

	/**
	 * 未登记的命令返回null
	 */
	public CommandExecutor getCommandExecutor(Command command) {
		// A command with a null method looks up the null key, which HashMap allows, so it finds an
		// executor only if one was registered under null.
		return executors.get(command.getMethod());
	}
}
