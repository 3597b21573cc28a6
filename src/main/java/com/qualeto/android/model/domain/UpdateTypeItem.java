/*
 * An immutable pair of a name and a value, both set once in the constructor.
 */
package com.qualeto.android.model.domain;

public class UpdateTypeItem {
	private String name;
	private String value;

	public UpdateTypeItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
