/*
 * Decodes a reply with a success flag, an error code and an error message. The boxed fields stay
 * null when the JSON leaves them out. isSuccess and getErrorCode replace null with false and 0,
 * and the has-methods report whether each value was actually present.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class UploadInitResponse {
	private Boolean success;
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;

	/**
	 * A missing flag reads as false, the same as an explicit false. Use hasSuccess to tell the two
	 * apart.
	 */
	public boolean isSuccess() {
		return Objects.nonNull(this.success) ? this.success.booleanValue() : false;
	}

	public UploadInitResponse setSuccess(Boolean success) {
		this.success = success;
		return this;
	}

	public boolean hasSuccess() {
		return Objects.nonNull(this.success);
	}

	/**
	 * A missing code reads as 0; hasErrorCode shows whether the reply carried one.
	 */
	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public UploadInitResponse setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public UploadInitResponse setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	@Override
	public String toString() {
		// Produces text such as UploadInitResponse({success:true, errorCode:null, errorMsg:null,
		// }).
		StringBuilder builder = new StringBuilder();
		builder.append("UploadInitResponse").append("(");
		builder.append("{")
				.append("success").append(":").append(this.success).append(", ")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
