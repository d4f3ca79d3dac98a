/*
 * Describes one storage volume as a path plus mount, default and removable flags. Equality and
 * hashing look only at path, so a HashSet keeps one entry per path, while toString shows every
 * field.
 */
package com.zennolix.libs0.storage.io;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class StorageInfo {
	
	/**
	 * Names of the flags left out of reflective equality and hashing.
	 */
	private static final String[] excluded = new String[] { "isDefault", "isMounted", "isRemovable" };
	
	public String path;
	public boolean isDefault;
	public boolean isMounted;
	public boolean isRemovable;
	
	public StorageInfo(String path) {
		this.path = path;
		this.isDefault = false;
		this.isMounted = false;
		this.isRemovable = false;
	}

	@Override public boolean equals(Object that) {
		return EqualsBuilder.reflectionEquals(this, that, excluded);
	}
	
	@Override public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, excluded);
	}
	
	@Override public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
}
