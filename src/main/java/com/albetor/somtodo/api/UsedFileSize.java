/*
 * Holds a maximum size and a used size as longs, with a result string and an integer code, through
 * plain accessors.
 */
package com.albetor.somtodo.api;

public class UsedFileSize {
	private long maxSize;
	/**
	 * Nothing ties this to maxSize; either may hold any long, even usedSize above maxSize.
	 */
	private long usedSize;
	private String result;
	private int code;

	public int getCode() {
		return this.code;
	}

	public long getMaxSize() {
		return this.maxSize;
	}

	public String getResult() {
		return this.result;
	}

	public long getUsedSize() {
		return this.usedSize;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setUsedSize(long usedSize) {
		this.usedSize = usedSize;
	}
}
