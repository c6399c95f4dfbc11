/*
 * Keeps every field in one private sorted map, which subclasses reach only through put and get.
 * Each bean is therefore a typed view over one flat JSON object of strings. One static Gson
 * instance writes and reads it for all beans.
 */
package com.icbc.hsm.json.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.TreeMap;

/**
 * 字符串字段的平面映射，以JSON读写。键按字典序保存，mapToString()的结果与字段设置的先后无关。
 */
public abstract class MapBean {

	private static final Gson GSON = new Gson();

	private final Map<String, String> map = new TreeMap<String, String>();

	protected MapBean() {
	}

	/**
	 * @param json 非空时按stringToMap读入
	 */
	protected MapBean(String json) {
		if (json != null) {
			stringToMap(json);
		}
	}

	public String mapToString() {
		return GSON.toJson(map);
	}

	/**
	 * Replaces rather than merges: fields set before the call are dropped. A key absent from the
	 * JSON is absent afterwards, even if a setter filled it earlier.
	 */
	public void stringToMap(String json) {
		Map<String, String> parsed = GSON.fromJson(json, new TypeToken<TreeMap<String, String>>() {
		}.getType());
		map.clear();
		map.putAll(parsed);
	}

	public void removeKey(String key) {
		map.remove(key);
	}

	protected void put(String key, String value) {
		map.put(key, value);
	}

	protected String get(String key) {
		return map.get(key);
	}

	public void setVer(String ver) {
		put("ver", ver);
	}
}
