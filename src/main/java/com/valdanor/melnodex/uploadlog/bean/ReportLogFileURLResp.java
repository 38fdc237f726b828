/*
 * Decodes a reply that holds only an error code and message. Each can be read from a camelCase or
 * a snake_case key. getErrorCode reports a missing code as 0, so hasErrorCode is needed to tell
 * absent from zero.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ReportLogFileURLResp {
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;

	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public ReportLogFileURLResp setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public ReportLogFileURLResp setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	@Override
	public String toString() {
		// Produces text such as ReportLogFileURLResp({errorCode:0, errorMsg:null, }).
		StringBuilder builder = new StringBuilder();
		builder.append("ReportLogFileURLResp").append("(");
		builder.append("{")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
