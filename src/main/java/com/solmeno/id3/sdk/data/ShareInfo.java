/*
 * Describes one share request: the destination account, a resource type string and the list of
 * resource codes being shared. update copies another instance's values in place, and clone
 * produces a shallow copy.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.List;

public class ShareInfo implements Serializable, Cloneable {

	private String destAccount;
	private String resourceType;
	private List<String> resources;//被分享的资源code
	
	private static final long serialVersionUID = -5715732597540585622L;

	public String getDestAccount() {
		return destAccount;
	}

	public String getResourceType() {
		return resourceType;
	}

	public List<String> getResources() {
		return resources;
	}

	public void setDestAccount(String destAccount) {
		this.destAccount = destAccount;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public void setResources(List<String> resources) {
		this.resources = resources;
	}

	/**
	 * Assigns the resources list by reference, so both objects then share one list.
	 */
	public void update(ShareInfo shareInfo) {
		this.destAccount = shareInfo.destAccount;
		this.resourceType = shareInfo.resourceType;
		this.resources = shareInfo.resources;
	}

	@Override
	public ShareInfo clone() {
		try {
			return (ShareInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
}
