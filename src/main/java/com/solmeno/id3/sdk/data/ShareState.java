/*
 * Tracks the reply state of a share for one destination account as two status strings. A new
 * instance starts with accept "0" and confirm "-1" until they are set, or overwritten by update.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

public class ShareState implements Serializable, Cloneable {
	
	private String accept = "0";
	private String confirm = "-1";
	private String destAccount;
	
	private static final long serialVersionUID = 4135856508356524967L;

	public String getAccept() {
		return accept;
	}

	public String getConfirm() {
		return confirm;
	}

	public String getDestAccount() {
		return destAccount;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	public void setDestAccount(String destAccount) {
		this.destAccount = destAccount;
	}

	/**
	 * Copies all three fields directly, replacing the defaults as well as any earlier values.
	 */
	public void update(ShareState shareState) {
		this.destAccount = shareState.destAccount;
		this.accept = shareState.accept;
		this.confirm = shareState.confirm;
	}

	@Override
	public ShareState clone() {
		try {
			return (ShareState) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
}
