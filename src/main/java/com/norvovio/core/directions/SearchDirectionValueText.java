package com.norvovio.core.directions;

/**
 * A distance or duration of the directions JSON: the value as text (metres or seconds; callers
 * parse it as a number) and its display text.
 */
public class SearchDirectionValueText {

	private String value;
	private String text;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
