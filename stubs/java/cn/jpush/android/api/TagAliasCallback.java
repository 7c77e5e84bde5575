/*
 * Stand-in for the JPush push SDK's alias callback type (cn.jpush.android.api.TagAliasCallback),
 * the third parameter of JPushInterface.setAlias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
