/*
 * Immutable record of an app's name, package and version number, filled either from a JSON object
 * or, by the no-argument constructor, with fixed launcher values.
 */
package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModel {
	private final String name, packageName;
	private final int version;

	/**
	 * Each getter throws JSONException if its key is missing or of the wrong type, so a partial
	 * object never gets built.
	 */
	public AppModel(JSONObject item) throws JSONException {
		name = item.getString("name");
		packageName = item.getString("packageName");
		version = item.getInt("version");
	}

	public AppModel() {//for Launcher
		name = "CMM Launcher";
		packageName = ThemeUtils.LAUNCHER_PACKAGE_;
		version = 22;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getVersion() {
		return version;
	}
}
