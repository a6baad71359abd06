/*
 * Pairs a resource type and name as a hash key; equality and hash both use the two strings, either
 * of which may be null, so equal entries always hash alike.
 */
package com.motorola.blur.home.product;

import java.util.Objects;

/**
 * Key of the resource id cache: equal when type and name are equal.
 */
public class ResIdCacheEntry {
	final String mType;
	final String mName;

	public ResIdCacheEntry(String type, String name) {
		mType = type;
		mName = name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResIdCacheEntry)) {
			return false;
		}
		final ResIdCacheEntry other = (ResIdCacheEntry) o;
		return Objects.equals(mType, other.mType) && Objects.equals(mName, other.mName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mType, mName);
	}
}
