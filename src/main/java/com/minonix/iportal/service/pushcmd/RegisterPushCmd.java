/*
 * Maps the forceOffline push command name to an executor in CommandFactory. The executor sets
 * MainActivity.isKick and opens ForceOfflineActivity with the command's date and device.
 */
package com.minonix.iportal.service.pushcmd;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 登记服务器下发命令的执行者，程序启动时调用一次。
 */
public class RegisterPushCmd {

	/**
	 * 强制下线：账号在另一台设备登录。参数date为登录时间，device为那台设备的名称。
	 */
	public static final String CMD_FORCE_OFFLINE = "forceOffline";

	public static void init() {
		CommandFactory.getInstance().register(CMD_FORCE_OFFLINE, new CommandExecutor() {

			@Override
			public void execute(Command command) {
				MainActivity.isKick = true;
				// Both parameters are read as plain objects and turned into strings with toString.
				// Absent ones stay null.
				Object date = command.getParams().get("date");
				Object device = command.getParams().get("device");
				// 缺少参数时提示页保留默认文字
				ForceOfflineActivity.startSelfActivity(SeuMobileUtil.getContext(),
						date == null ? null : date.toString(), device == null ? null : device.toString());
			}
		});
	}
}
