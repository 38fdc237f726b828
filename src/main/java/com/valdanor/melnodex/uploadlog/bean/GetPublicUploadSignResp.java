/*
 * Holds a reply that carries a signature string along with an error code and message, decoded by
 * Gson. Each field has a getter, a setter that returns this for chaining, and a has-check that
 * reports whether the field is non-null. The has-checks let callers tell a field the JSON left out
 * from one that was given a default value.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class GetPublicUploadSignResp {
	private String signature;
	/**
	 * When decoding, Gson fills this field from either "errorCode" or "error_code". When encoding,
	 * it always writes "errorCode".
	 */
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;

	public String getSignature() {
		return this.signature;
	}

	public GetPublicUploadSignResp setSignature(String signature) {
		this.signature = signature;
		return this;
	}

	public boolean hasSignature() {
		return Objects.nonNull(this.signature);
	}

	/**
	 * A missing code reads as 0. Use hasErrorCode to tell an absent code from an explicit zero.
	 */
	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public GetPublicUploadSignResp setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public GetPublicUploadSignResp setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	@Override
	public String toString() {
		// Produces text such as GetPublicUploadSignResp({signature:abc, errorCode:null,
		// errorMsg:null, }). Unset fields print as null.
		StringBuilder builder = new StringBuilder();
		builder.append("GetPublicUploadSignResp").append("(");
		builder.append("{")
				.append("signature").append(":").append(this.signature).append(", ")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
