package com.norvovio.core.favorites.data;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs an id with a timestamp. Gson maps the fields to the JSON keys externalId and timestamp.
 */
public class EntityTimestamp {

	@SerializedName("externalId")
	private String mId = null;
	
	@SerializedName("timestamp")
	private long mTimestamp = 0;
	
	/**
	 * No-argument constructor for Gson. It leaves the id null and the timestamp 0.
	 */
	public EntityTimestamp() {
	}
	
	public EntityTimestamp(final String id, final long timestamp) {
		mId = id;
		mTimestamp = timestamp;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		mId = id;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(64);
		sb.append(getClass().getName()).append("{id=").append(mId).append(", timestamp=").append(mTimestamp).append("}");
		return sb.toString();
	}
}
