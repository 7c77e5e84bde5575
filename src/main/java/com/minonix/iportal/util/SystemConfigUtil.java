/*
 * Reads two JSON strings from shared preferences, "systemConfig" and "login_user". From them it
 * derives the user's role type from an identity bit mask, the property names configured for a
 * role, per-property edit and share permissions, and the user's groups. Nothing is cached, so each
 * call re-reads and re-parses the stored strings. getInstance must be called first because it sets
 * the static context that every read uses.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.my.CanUpdateTool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigUtil {

	public static final String SYSTEM_CONFIG_TEACHER = "teacher";
	public static final String SYSTEM_CONFIG_STUDENT = "student";
	public static final String SYSTEM_CONFIG_OTHER= "other";
	public static final String SYSTEM_CONFIG_ANYUSER="anonymous";
	public static final String SYSTEM_CONFIG_GRADUATE="graduate";
	
	
	public static final String SYSTEM_CONFIG_PROPERTY_EDIT = "canEdit";
	public static final String SYSTEM_CONFIG_CANNOT_EDIT_TIP = "tip";
	public static final String SYSTEM_CONFIG_PROPERTY_UPDATE_SHARE = "canUpdateShare";
	
	private static SystemConfigUtil util = null;
	private static Context context;
	
	/**
	 * Every call replaces the shared context, even when the instance already exists.
	 */
	public static SystemConfigUtil getInstance(Context ctx){
		context = ctx;
		if(util == null)
			util = new SystemConfigUtil();
		return util;
	}
	
	/**
	 * Graduates get the student list, and any type other than teacher, student or graduate gets
	 * the "other" list.
	 */
	public Set<String> getPropertyNamesByType(){
		Set<String> result = new HashSet<String>();
		if(getType().equals(SYSTEM_CONFIG_TEACHER)){
			result = getTeacherPropertyNames();
		}else if(getType().equals(SYSTEM_CONFIG_STUDENT)){
			result = getStudentPropertyNames();
		}else if(getType().equals(SYSTEM_CONFIG_GRADUATE)){
			result = getStudentPropertyNames();
		}else{
			result = getOtherPropertyNames();
		}
		return result;
	}
	
	public Set<String> getTeacherPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SYSTEM_CONFIG_TEACHER, result);
		return result;
	}
	public Set<String> getStudentPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SYSTEM_CONFIG_STUDENT, result);
		return result;
	}
	public Set<String> getGraduatePropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SYSTEM_CONFIG_GRADUATE, result);
		return result;
	}
	public Set<String> getOtherPropertyNames(){
		Set<String> result = new HashSet<String>();
		analyzeSystemConfig(SYSTEM_CONFIG_OTHER, result);
		return result;
	}
	
	/**
	 * Expects systemConfig to hold, under each type key, an array of objects that each have a
	 * "propertyName". A missing key or malformed entry throws an exception that is caught, and
	 * names added before it stay in result.
	 */
	public void analyzeSystemConfig(String type,Set<String> result){
		try{
			JSONObject sobj = getSystemConfigJsonObject();
			if(sobj != null){
				JSONArray array = sobj.getJSONArray(type);
				for(int i =0; i< array.length(); i++){
					result.add(array.getJSONObject(i).getString("propertyName"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the stored string does not parse as JSON. Callers check for null before
	 * use.
	 */
	public JSONObject getSystemConfigJsonObject(){
		String systemConfig = SeuMobileUtil.getStringFromSharedPreferences(context, "systemConfig");
		JSONObject sobj = null;
		try{
			sobj = new JSONObject(systemConfig);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sobj;
	}
	
	/**
	 * Checks bits in order, so identity 6 (bits 2 and 4) yields student. Identity 0, or an
	 * unreadable login, yields "other".
	 */
	public String getType(){
			int identity = getIdentity();
			
			String type =SYSTEM_CONFIG_OTHER;
			
			// identity is a bit mask; teacher takes precedence over student over graduate
			if ((identity & 1) == 1) {
				type =SYSTEM_CONFIG_TEACHER;
			} else if ((identity & 2) == 2) {
				type = SYSTEM_CONFIG_STUDENT;
			}else if ((identity & 4) == 4) {
				type = SYSTEM_CONFIG_GRADUATE;
			}else{
				type = SYSTEM_CONFIG_OTHER;
			}
			
		return type;
	}
	
	/**
	 * Returns 0 when login_user is not valid JSON, or when "identity" is missing or not numeric.
	 */
	public int getIdentity(){
		int identity = 0;

		String str = SeuMobileUtil.getStringFromSharedPreferences(
				context, "login_user");
		JSONObject object;
		try {
			object = new JSONObject(str);
		} catch (JSONException e) {
			return identity;
		}

		try {
			String identityStr = object.getString("identity");
			identity = Integer.parseInt(identityStr);
		} catch (Exception e) {
		}

		return identity;
	}
	
	/**
	 * A null group string becomes "".
	 */
	public String getAppOpenType() {
		String openGroups = getGroups();
		String appOpenType = "";

		if (openGroups == null) {
			appOpenType = "";
		} else {
			appOpenType = openGroups;
		}
		return appOpenType;
	}
	
	/**
	 * Each entry must have canEdit, canUpdateShare, tip and propertyName, and only the string "1"
	 * grants a permission. An entry missing one of these ends the loop, keeping earlier entries,
	 * and a repeated propertyName replaces the earlier tool.
	 */
	public Map<String, CanUpdateTool> getPropertiesCan(String type){
		Map<String, CanUpdateTool> result = new HashMap<String, CanUpdateTool>();
		
		try{
			JSONObject sobj = getSystemConfigJsonObject();
			if(sobj != null){
				JSONArray array = sobj.getJSONArray(type);
				for(int i =0; i< array.length(); i++){
					JSONObject obj = array.getJSONObject(i);
					CanUpdateTool tool = new CanUpdateTool();
					if(obj.getString("canEdit").equals("1")){
						tool.setCanUpdateContent(true);
					}else{
						tool.setCanUpdateContent(false);
					}
					if(obj.getString(SYSTEM_CONFIG_PROPERTY_UPDATE_SHARE).equals("1")){
						tool.setCanUpdateShare(true);
					}else{
						tool.setCanUpdateShare(false);
					}
					tool.setCannotUpdateContentTip(obj.getString(SYSTEM_CONFIG_CANNOT_EDIT_TIP));
					String key = obj.getString("propertyName");
					result.put(key, tool);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns null when login_user is not JSON or has no "groups" field.
	 */
	public String getGroups() {
		String groups = null;
		String str = SeuMobileUtil.getStringFromSharedPreferences(context, "login_user");
		JSONObject object;
		try {
			object = new JSONObject(str);
		} catch (JSONException e) {
			return groups;
		}
		try {
			groups = object.getString("groups");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}
	
	/**
	 * Splits groups on commas and matches by case-insensitive substring. For example, groups
	 * "staff,admin" and appPerm "ADMIN_APPS" give true. Null groups give false.
	 */
	public boolean hasAppInstallPerm(String appPerm){
		boolean limit = false;
		
		String groups = getGroups();
		if(groups == null)
			return limit;
		String[] groupArr = groups.split(",");
		for(String group:groupArr){
			if(appPerm.toLowerCase().contains(group.toLowerCase())){
				limit = true;break;
			}
		}		
		return limit;
	}
}
