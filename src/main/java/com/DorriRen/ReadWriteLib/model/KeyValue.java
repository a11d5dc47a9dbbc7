package com.DorriRen.ReadWriteLib.model;

import java.io.Serializable;

/**
 * One stored key and its value; lists of these are what the file backends serialize.
 */
public class KeyValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
