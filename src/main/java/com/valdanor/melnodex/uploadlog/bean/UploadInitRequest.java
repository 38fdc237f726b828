/*
 * Request body with an upload sign, a file name and a content type, written under the keys
 * "upload_sign", "file_name" and "content_type". All three are strings that stay null until set.
 * The has-checks report which were set, and the setters return this so a request can be built in
 * one chain.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class UploadInitRequest {
	@SerializedName(value = "upload_sign")
	private String uploadSign;
	@SerializedName(value = "file_name")
	private String fileName;
	@SerializedName(value = "content_type")
	private String contentType;

	public String getUploadSign() {
		return this.uploadSign;
	}

	public UploadInitRequest setUploadSign(String uploadSign) {
		this.uploadSign = uploadSign;
		return this;
	}

	public boolean hasUploadSign() {
		return Objects.nonNull(this.uploadSign);
	}

	public String getFileName() {
		return this.fileName;
	}

	public UploadInitRequest setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public boolean hasFileName() {
		return Objects.nonNull(this.fileName);
	}

	public String getContentType() {
		return this.contentType;
	}

	/**
	 * No format check is made here; whatever string is passed is stored and sent as given.
	 */
	public UploadInitRequest setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public boolean hasContentType() {
		return Objects.nonNull(this.contentType);
	}

	@Override
	public String toString() {
		// Produces text such as UploadInitRequest({uploadSign:s, fileName:a.log, contentType:null,
		// }).
		StringBuilder builder = new StringBuilder();
		builder.append("UploadInitRequest").append("(");
		builder.append("{")
				.append("uploadSign").append(":").append(this.uploadSign).append(", ")
				.append("fileName").append(":").append(this.fileName).append(", ")
				.append("contentType").append(":").append(this.contentType).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
