/*
 * Decodes a reply that wraps a nested Result holding a signature, next to a success flag, an error
 * code and an error message. The boxed fields stay null when the JSON omits them. The primitive
 * getters turn null into 0 or false, while the has-methods report whether a value was present.
 * Error keys are accepted in camelCase or snake_case.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class GetUploadSignResp {
	/**
	 * Null when the reply has no result. Check hasResult before calling getResult().getSignature()
	 * to avoid a NullPointerException.
	 */
	private Result result;
	@SerializedName(value = "errorCode", alternate = {"error_code"})
	private Integer errorCode;
	private Boolean success;
	@SerializedName(value = "errorMsg", alternate = {"error_msg"})
	private String errorMsg;

	public Result getResult() {
		return this.result;
	}

	public GetUploadSignResp setResult(Result result) {
		this.result = result;
		return this;
	}

	public boolean hasResult() {
		return Objects.nonNull(this.result);
	}

	public int getErrorCode() {
		return Objects.nonNull(this.errorCode) ? this.errorCode.intValue() : 0;
	}

	public GetUploadSignResp setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public boolean hasErrorCode() {
		return Objects.nonNull(this.errorCode);
	}

	/**
	 * A missing flag reads as false, so this getter treats an omitted flag the same as an explicit
	 * false. Use hasSuccess to tell them apart.
	 */
	public boolean isSuccess() {
		return Objects.nonNull(this.success) ? this.success.booleanValue() : false;
	}

	public GetUploadSignResp setSuccess(Boolean success) {
		this.success = success;
		return this;
	}

	public boolean hasSuccess() {
		return Objects.nonNull(this.success);
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public GetUploadSignResp setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		return this;
	}

	public boolean hasErrorMsg() {
		return Objects.nonNull(this.errorMsg);
	}

	@Override
	public String toString() {
		// The nested Result is printed through its own toString, giving text like
		// result:Result({signature:abc, }).
		StringBuilder builder = new StringBuilder();
		builder.append("GetUploadSignResp").append("(");
		builder.append("{")
				.append("result").append(":").append(this.result).append(", ")
				.append("errorCode").append(":").append(this.errorCode).append(", ")
				.append("success").append(":").append(this.success).append(", ")
				.append("errorMsg").append(":").append(this.errorMsg).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Nested holder for the signature. It implements Serializable, unlike the outer reply class.
	 */
	public static class Result implements Serializable {
		/**
		 * When decoding, Gson fills the signature from the key "signature" or from the alternate
		 * key "key". When encoding, it writes "signature".
		 */
		@SerializedName(value = "signature", alternate = {"key"})
		private String signature;

		public String getSignature() {
			return this.signature;
		}

		public Result setSignature(String signature) {
			this.signature = signature;
			return this;
		}

		public boolean hasSignature() {
			return Objects.nonNull(this.signature);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Result").append("(");
			builder.append("{")
					.append("signature").append(":").append(this.signature).append(", ")
					.append("}");
			builder.append(")");
			return builder.toString();
		}
	}
}
