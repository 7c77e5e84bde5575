/*
 * Streams the contact-sync download into lists of departments, users and memberships to add,
 * update or delete, and also reads the header values. startArray marks which top-level array is
 * open. startObject and primitive fill a map for each entry at depth 3, and endObject turns the
 * finished map into a Department or User and pauses the parse. The lists only grow across pauses,
 * so after each pause they hold every entry parsed so far.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

/**
 * 通讯录同步下载的流式解析器（json-simple ContentHandler）。ContactUtilNew 反复调用
 * JSONParser.parse(reader, this, true)，每解析完一个部门或人员就暂停一次，调用方借此分批写库。
 * 下载内容的格式：
 * <pre>
 * {"result":"1","reason":"","ouVersion":"版本","permissions":"权限","topOrgs":"10,11","count":总操作数,
 *  "clear":"1"(需要清空本地通讯录)|"0",
 *  "depts":[{"op":"add|update|del","id":10,"name":"计算机学院","parentId":0,"path":"/10/","sort":1}, ...],
 *  "users":[{"op":"add|update|del","id":1,"userName":"张三","loginName":"zhangsan","pinyin":"zhangsan",
 *            "sex":"1","mobilePhone":"..","telephone":"..","email":"..","field4":"..","selfIntro":"..",
 *            "dormitoryTel":"..","dormitory":"..","isActivated":"1","hasPhoto":"0","iconUrl":"..",
 *            "deptIds":[10]}, ...]}
 * </pre>
 * path 含本部门及所有上级部门的 "/id/"。result 不为 "1" 时 isError() 为真，errorMsg 为 reason。
 */
public class UpdateDeptUserParser implements ContentHandler {

	/**
	 * Entries whose op is missing or is anything but "update" or "del" count as additions.
	 */
	public List<Department> newDepartmentList = new ArrayList<Department>();
	public List<Department> updateDepartmentList = new ArrayList<Department>();
	public List<User> newUserList = new ArrayList<User>();
	public List<User> updateUserList = new ArrayList<User>();
	/**
	 * One row per element of deptIds, for added and updated users alike; deleted users add none.
	 */
	public List<DepartmentUser> newDeptUserList = new ArrayList<DepartmentUser>();
	/**
	 * Ids from entries with op "del"; an id that cannot be parsed is stored as 0.
	 */
	public List<Long> delDeptList = new ArrayList<Long>();
	public List<Long> delUserList = new ArrayList<Long>();

	/** 服务器要求清空本地通讯录后全量写入；调用方清空后置回 false */
	public boolean needclear = false;
	/**
	 * Taken from reason whatever result is; stays "" when the download has no reason.
	 */
	public String errorMsg = "";
	public String topOrgs = "";
	public String ouVersion = "";
	public String permissions = "";
	/** 本版本全部页的操作总数 */
	public int count = 0;

	private boolean end = false;
	/**
	 * Stays null until the header's result arrives, so isError is false until then.
	 */
	private String result = null;

	/** 当前所在的顶层数组："depts" 或 "users" */
	private String section = null;
	/** 对象/数组的嵌套深度：顶层对象 1，depts/users 数组 2，条目 3，条目里的数组 4 */
	private int depth = 0;
	/**
	 * Name of the last object entry started; startArray and primitive use it to route values.
	 */
	private String key = null;
	/**
	 * Map of the entry being read; null outside entries of depts or users.
	 */
	private Map<String, Object> item = null;
	private List<Object> itemArray = null;

	public boolean isEnd() {
		return end;
	}

	public boolean isError() {
		return result != null && !"1".equals(result);
	}

	@Override
	public void startJSON() throws ParseException {
		// Resets the end flag and depth when the parser reports the start of a document.
		end = false;
		depth = 0;
	}

	@Override
	public void endJSON() throws ParseException {
		end = true;
	}

	@Override
	public boolean startObject() throws ParseException {
		depth++;
		// Only objects directly inside depts or users become entries; an object under any other
		// top-level key is not collected.
		if (depth == 3 && section != null) {
			item = new HashMap<String, Object>();
		}
		return true;
	}

	@Override
	public boolean endObject() throws ParseException {
		depth--;
		if (depth == 2 && item != null) {
			Map<String, Object> done = item;
			item = null;
			if ("depts".equals(section)) {
				addDept(done);
			} else if ("users".equals(section)) {
				addUser(done);
			}
			// 每个条目后暂停，调用方按解析次数分批写库
			return false;
		}
		return true;
	}

	@Override
	public boolean startObjectEntry(String key) throws ParseException {
		this.key = key;
		return true;
	}

	@Override
	public boolean endObjectEntry() throws ParseException {
		// Leaving a top-level entry ends the section, so objects under later keys are not taken as
		// entries.
		if (depth == 1) {
			section = null;
		}
		return true;
	}

	@Override
	public boolean startArray() throws ParseException {
		depth++;
		// For example, "depts":[ raises depth from 1 to 2 and opens that section; an array under
		// any other top-level key leaves section null.
		if (depth == 2 && ("depts".equals(key) || "users".equals(key))) {
			section = key;
		} else if (depth == 4 && item != null) {
			// An array inside an entry, such as deptIds, goes into the map at once and is filled
			// by the primitives that follow.
			itemArray = new ArrayList<Object>();
			item.put(key, itemArray);
		}
		return true;
	}

	@Override
	public boolean endArray() throws ParseException {
		// Checked before the decrement, because depth 4 is the level of the entry's own array.
		if (depth == 4) {
			itemArray = null;
		}
		depth--;
		return true;
	}

	@Override
	public boolean primitive(Object value) throws ParseException {
		if (depth == 1) {
			// Header values are kept as strings; JSON null becomes "".
			String v = value == null ? "" : value.toString();
			if ("result".equals(key)) {
				result = v;
			} else if ("reason".equals(key)) {
				errorMsg = v;
			} else if ("ouVersion".equals(key)) {
				ouVersion = v;
			} else if ("permissions".equals(key)) {
				permissions = v;
			} else if ("topOrgs".equals(key)) {
				topOrgs = v;
			} else if ("count".equals(key)) {
				// Passed through toLong, so both 120 and 120.0 give 120.
				count = (int) toLong(v);
			} else if ("clear".equals(key)) {
				// A JSON true also counts, because its string form is "true".
				needclear = "1".equals(v) || "true".equals(v);
			}
		} else if (depth == 3 && item != null) {
			// Raw values are kept as json-simple gives them (Long, Double, String, Boolean), and
			// str converts them later.
			item.put(key, value);
		} else if (depth == 4 && itemArray != null) {
			itemArray.add(value);
		}
		return true;
	}

	private void addDept(Map<String, Object> m) {
		String op = str(m, "op", "add");
		long id = toLong(str(m, "id", "0"));
		if ("del".equals(op)) {
			delDeptList.add(id);
			return;
		}
		Department dept = new Department();
		dept.setId(id);
		dept.setName(str(m, "name", ""));
		String path = str(m, "path", null);
		// For example, id 10 with no path gets "/10/".
		dept.setPath(path != null ? path : "/" + id + "/");
		dept.setParentId(toLong(str(m, "parentId", "0")));
		dept.setSort((int) toLong(str(m, "sort", "0")));
		if ("update".equals(op)) {
			updateDepartmentList.add(dept);
		} else {
			newDepartmentList.add(dept);
		}
	}

	@SuppressWarnings("unchecked")
	private void addUser(Map<String, Object> m) {
		String op = str(m, "op", "add");
		long id = toLong(str(m, "id", "0"));
		if ("del".equals(op)) {
			delUserList.add(id);
			return;
		}
		User user = new User();
		user.setId(id);
		user.setUserName(str(m, "userName", ""));
		user.setLoginName(str(m, "loginName", null));
		user.setPinyin(str(m, "pinyin", "").toLowerCase());
		user.setSex(str(m, "sex", null));
		user.setMobilePhone(str(m, "mobilePhone", null));
		user.setTelephone(str(m, "telephone", null));
		user.setEmail(str(m, "email", null));
		user.setField4(str(m, "field4", null));
		user.setSelefIntroduce(str(m, "selfIntro", null));
		user.setDormitoryTel(str(m, "dormitoryTel", null));
		user.setDormitoryAddr(str(m, "dormitory", null));
		// Only the exact string "1", or the number 1, activates the account; true or "yes" give
		// false.
		user.setActivated("1".equals(str(m, "isActivated", "0")));
		user.setHasPhoto("1".equals(str(m, "hasPhoto", "0")));
		// 更新时调用方按 iconUrl 删除头像缓存，不能为 null
		user.setIconUrl(str(m, "iconUrl", ""));
		if ("update".equals(op)) {
			updateUserList.add(user);
		} else {
			newUserList.add(user);
		}
		Object deptIds = m.get("deptIds");
		if (deptIds instanceof List) {
			// Each element goes through toLong, so [10,"11"] gives rows for departments 10 and 11;
			// a deptIds that is not an array is ignored.
			for (Object deptId : (List<Object>) deptIds) {
				DepartmentUser du = new DepartmentUser();
				du.setDeptId(toLong(String.valueOf(deptId)));
				du.setUserId(id);
				newDeptUserList.add(du);
			}
		}
	}

	private static String str(Map<String, Object> m, String name, String def) {
		Object v = m.get(name);
		// A present value gives its toString, so the number 10 gives "10"; a missing key or JSON
		// null gives def.
		return v == null ? def : v.toString();
	}

	/**
	 * Trims the string, then tries a long and falls back to a truncated double: " 12 " gives 12,
	 * "12.9" gives 12, and "" or "abc" gives 0.
	 */
	private static long toLong(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			try {
				return (long) Double.parseDouble(v.trim());
			} catch (Exception e2) {
				return 0;
			}
		}
	}
}
