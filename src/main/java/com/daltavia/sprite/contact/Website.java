/*
 * Website holds a URL with an int type and an optional label. The two-argument constructor leaves
 * the URL null, and setUrl fills it in later.
 */
package com.daltavia.sprite.contact;

public final class Website {

	private String label;
	private String url;
	private int type;

	public Website(String label, int type) {
		this.label = label;
		this.type = type;
		url = null;
	}

	public Website(String url, String label, int type) {
		this.label = label;
		this.url = url;
		this.type = type;
	}

	public final String getLabel() {
		return label;
	}
	
	public final void setLabel(String s) {
		label = s;
	}

	public final void setUrl(String s) {
		url = s;
	}

	public final String getUrl() {
		return url;
	}

	public final int getType() {
		return type;
	}
}
