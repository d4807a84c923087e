/*
 * Stands in for com.ibm.json.java.JSONArray, the JSON library of the program's maker (not in any
 * public registry). The program only iterates it; JSONObject.parse fills it.
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
