/*
 * Holds an inviter id with a result string, an integer code and a message, all set and read
 * through plain accessors with no checks; unset strings stay null and code stays 0.
 */
package com.albetor.somtodo.api;

public class Inviter {
	private String inviterid;
	private String result;
	private int code;
	private String msg;

	public int getCode() {
		return this.code;
	}

	public String getInviterid() {
		return this.inviterid;
	}

	public String getMsg() {
		return this.msg;
	}

	public String getResult() {
		return this.result;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setInviterid(String inviterid) {
		this.inviterid = inviterid;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
