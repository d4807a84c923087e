/*
 * Stands in for com.ibm.json.java.JSONObject, the JSON library of the program's maker (not in any
 * public registry). Only the members the program calls: parse(InputStream) and the Map methods.
 * Parsing is handed on to Gson; objects become JSONObject, arrays JSONArray, strings String,
 * numbers Long or Double, booleans Boolean, null null.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static JSONObject parse(InputStream is) throws IOException {
		try {
			JsonElement root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			if (!root.isJsonObject())
				throw new IOException("JSON input is not an object");
			return (JSONObject) convert(root);
		} catch (JsonParseException e) {
			throw new IOException(e);
		}
	}

	static Object convert(JsonElement e) {
		if (e.isJsonObject()) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
				obj.put(entry.getKey(), convert(entry.getValue()));
			return obj;
		}
		if (e.isJsonArray()) {
			JSONArray arr = new JSONArray();
			for (JsonElement item : (JsonArray) e)
				arr.add(convert(item));
			return arr;
		}
		if (e.isJsonNull())
			return null;
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean())
			return p.getAsBoolean();
		if (p.isNumber()) {
			String text = p.getAsString();
			return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
		}
		return p.getAsString();
	}
}
