/*
 * Request body with one value, an upload sign, written under the JSON key "upload_sign". The
 * setter chains, and hasUploadSign reports whether the sign was set.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class UploadCompleteRequest {
	@SerializedName(value = "upload_sign")
	private String uploadSign;

	public String getUploadSign() {
		return this.uploadSign;
	}

	public UploadCompleteRequest setUploadSign(String uploadSign) {
		this.uploadSign = uploadSign;
		return this;
	}

	public boolean hasUploadSign() {
		return Objects.nonNull(this.uploadSign);
	}

	@Override
	public String toString() {
		// Produces text such as UploadCompleteRequest({uploadSign:abc, }). An unset sign prints as
		// null.
		StringBuilder builder = new StringBuilder();
		builder.append("UploadCompleteRequest").append("(");
		builder.append("{")
				.append("uploadSign").append(":").append(this.uploadSign).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
