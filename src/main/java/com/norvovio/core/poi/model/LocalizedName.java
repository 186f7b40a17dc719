package com.norvovio.core.poi.model;

import com.google.gson.annotations.SerializedName;

/**
 * A bean holding a name in a given language.
 *
 */
public class LocalizedName {
	
	@SerializedName("lang")
	private String language;
	@SerializedName("name")
	private String name;
	
	/**
	 * This is null when the JSON carries no "lang" key.
	 */
	public String getLanguage() {
		return language;
	}
	
	public String getName() {
		return name;
	}
}
