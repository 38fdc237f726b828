/*
 * Decodes a reply with an error code, an error message and a list of part numbers read from
 * "uploaded_part_num_list". The error keys accept camelCase or snake_case. getErrorCode reports a
 * missing code as 0, and the has-checks show which fields the reply carried.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class UploadPartResponse {
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;
	@SerializedName(value = "uploaded_part_num_list")
	private List<Integer> uploadedPartNumList;

	/**
	 * Returns 0 when no code was sent; hasErrorCode tells absent from zero.
	 */
	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public UploadPartResponse setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public UploadPartResponse setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	/**
	 * Returns the stored list itself, not a copy. It is null when the key was missing, so check
	 * hasUploadedPartNumList first.
	 */
	public List<Integer> getUploadedPartNumList() {
		return this.uploadedPartNumList;
	}

	public UploadPartResponse setUploadedPartNumList(List<Integer> uploadedPartNumList) {
		this.uploadedPartNumList = uploadedPartNumList;
		return this;
	}

	public boolean hasUploadedPartNumList() {
		return Objects.nonNull(this.uploadedPartNumList);
	}

	@Override
	public String toString() {
		// The list is printed through List.toString, giving text such as uploadedPartNumList:[1,
		// 2].
		StringBuilder builder = new StringBuilder();
		builder.append("UploadPartResponse").append("(");
		builder.append("{")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("uploadedPartNumList").append(":").append(this.uploadedPartNumList).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
