/*
 * Request body that gathers identifiers: app id and version, OS, an address string, a mall id,
 * pdduid, pddId, uuid and free-form additional info. Gson writes each field under the key given in
 * its annotation, or under the field name when there is none. The long ids are boxed, so an unset
 * id stays null. Their getters report null as 0L, and the has-checks show whether an id was really
 * set. Setters return this so calls can be chained.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ReportLogFileURLReq {
	@SerializedName(value = "additional_info")
	private String additionalInfo;
	/**
	 * Primitive int, so it always has a value: 0 when never set. Unlike the other fields, it has
	 * no has-check.
	 */
	@SerializedName(value = "appid")
	private int appId;
	@SerializedName(value = "app_version")
	private String appVersion;
	/**
	 * This field has no annotation, so its JSON key is the field name itself, "address". The same
	 * holds for os, pdduid and uuid.
	 */
	private String address;
	@SerializedName(value = "mallid")
	private Long mallId;
	private String os;
	@SerializedName(value = "pddid")
	private String pddId;
	private Long pdduid;
	private String uuid;

	/**
	 * Returns 0L for an unset pdduid. Call hasPdduid to tell that apart from an explicit 0.
	 */
	public long getPdduid() {
		return Objects.nonNull(this.pdduid) ? this.pdduid.longValue() : 0L;
	}

	public ReportLogFileURLReq setPdduid(Long pdduid) {
		this.pdduid = pdduid;
		return this;
	}

	public boolean hasPdduid() {
		return Objects.nonNull(this.pdduid);
	}

	/**
	 * Returns 0L when no mall id was set; hasMallId reports whether one was.
	 */
	public long getMallId() {
		return Objects.nonNull(this.mallId) ? this.mallId.longValue() : 0L;
	}

	public ReportLogFileURLReq setMallId(Long mallId) {
		this.mallId = mallId;
		return this;
	}

	public boolean hasMallId() {
		return Objects.nonNull(this.mallId);
	}

	public String getAddress() {
		return this.address;
	}

	public ReportLogFileURLReq setAddress(String address) {
		this.address = address;
		return this;
	}

	public boolean hasAddress() {
		return Objects.nonNull(this.address);
	}

	public String getUuid() {
		return this.uuid;
	}

	public ReportLogFileURLReq setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public boolean hasUuid() {
		return Objects.nonNull(this.uuid);
	}

	public String getPddId() {
		return this.pddId;
	}

	public ReportLogFileURLReq setPddId(String pddId) {
		this.pddId = pddId;
		return this;
	}

	public boolean hasPddId() {
		return Objects.nonNull(this.pddId);
	}

	public int getAppId() {
		return this.appId;
	}

	public ReportLogFileURLReq setAppId(int appId) {
		this.appId = appId;
		return this;
	}

	/**
	 * There is no getter for additionalInfo. The value is only read back when the object is
	 * serialized.
	 */
	public ReportLogFileURLReq setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
		return this;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	public ReportLogFileURLReq setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}

	public String getOs() {
		return this.os;
	}

	public ReportLogFileURLReq setOs(String os) {
		this.os = os;
		return this;
	}

	@Override
	public String toString() {
		// Lists only pdduid, mallId, address, uuid and pddId. The app fields, os and additional
		// info do not appear in this text.
		StringBuilder builder = new StringBuilder();
		builder.append("ReportLogFileURLReq").append("(");
		builder.append("{")
				.append("pdduid").append(":").append(this.pdduid).append(", ")
				.append("mallId").append(":").append(this.mallId).append(", ")
				.append("address").append(":").append(this.address).append(", ")
				.append("uuid").append(":").append(this.uuid).append(", ")
				.append("pddId").append(":").append(this.pddId).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}
}
