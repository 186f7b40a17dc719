package com.norvovio.core.places.data;

/**
 * One attribution of a Places answer, parsed from its HTML form: the text to show and the link it
 * names.
 */
public class PlaceHtmlAttribution {

	private final String text;
	private final String url;

	public PlaceHtmlAttribution(String text, String url) {
		this.text = text;
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}
}
