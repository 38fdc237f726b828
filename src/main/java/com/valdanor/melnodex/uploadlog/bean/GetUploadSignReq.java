/*
 * Request body with one value, a bucket tag, sent under the JSON key "bucket_tag". The setter
 * chains, and hasBucketTag reports whether the tag was set.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class GetUploadSignReq {
	@SerializedName(value = "bucket_tag")
	private String bucketTag;

	public String getBucketTag() {
		return this.bucketTag;
	}

	public GetUploadSignReq setBucketTag(String bucketTag) {
		this.bucketTag = bucketTag;
		return this;
	}

	public boolean hasBucketTag() {
		return Objects.nonNull(this.bucketTag);
	}

	@Override
	public String toString() {
		// An unset tag prints as "null", for example GetUploadSignReq({bucketTag:null, }).
		StringBuilder builder = new StringBuilder();
		builder.append("GetUploadSignReq").append("(");
		builder.append("{")
				.append("bucketTag").append(":").append(this.bucketTag).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
