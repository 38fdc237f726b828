/*
 * Decodes a reply with an error code, an error message and a download URL. The error fields accept
 * camelCase or snake_case keys, while the URL is read only from "download_url". Each field has a
 * getter, a chained setter and a has-check for presence.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class UploadCompleteResponse {
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;
	@SerializedName(value = "download_url")
	private String downloadUrl;

	/**
	 * Returns 0 when the reply carries no code. hasErrorCode distinguishes that case from an
	 * explicit 0.
	 */
	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public UploadCompleteResponse setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public UploadCompleteResponse setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	/**
	 * Null when the reply has no "download_url" key. Check hasDownloadUrl before using the value.
	 */
	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public UploadCompleteResponse setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
		return this;
	}

	public boolean hasDownloadUrl() {
		return Objects.nonNull(this.downloadUrl);
	}

	@Override
	public String toString() {
		// Produces text such as UploadCompleteResponse({errorCode:0, errorMsg:null, downloadUrl:x,
		// }).
		StringBuilder builder = new StringBuilder();
		builder.append("UploadCompleteResponse").append("(");
		builder.append("{")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("downloadUrl").append(":").append(this.downloadUrl).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
