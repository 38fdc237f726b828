/*
 * Describes one part of a multi-part upload: an upload sign, a total part count, a part number and
 * a File. The File is kept out of the JSON because it is marked transient. toRestful turns the
 * remaining instance fields into a map keyed by their serialized names and drops null values. The
 * file is therefore not in that map and must be read separately through getFile.
 */
package com.valdanor.melnodex.uploadlog.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UploadPartRequest {
	/**
	 * Tag used when logging a failure inside toRestful.
	 */
	private final static String TAG = "UploadPartRequest";
	/**
	 * Key that filterField drops from the toRestful map.
	 */
	private final static String SERIAL_VERSION_UID = "serialVersionUID";
	@SerializedName(value = "upload_sign")
	private String uploadSign;
	@SerializedName(value = "total_part_num")
	private Integer totalPartNum;
	@SerializedName(value = "part_num1")
	private Integer partNum1;
	/**
	 * Being transient keeps the file out of Gson output under default settings, and out of
	 * toRestful, which skips transient fields.
	 */
	@Expose(serialize = false, deserialize = false)
	private transient File file;

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getUploadSign() {
		return this.uploadSign;
	}

	public UploadPartRequest setUploadSign(String uploadSign) {
		this.uploadSign = uploadSign;
		return this;
	}

	public boolean hasUploadSign() {
		return Objects.nonNull(this.uploadSign);
	}

	/**
	 * Returns 0 when unset; hasTotalPartNum tells that apart from an explicit 0.
	 */
	public int getTotalPartNum() {
		return Objects.nonNull(this.totalPartNum) ? this.totalPartNum.intValue() : 0;
	}

	public UploadPartRequest setTotalPartNum(Integer totalPartNum) {
		this.totalPartNum = totalPartNum;
		return this;
	}

	public boolean hasTotalPartNum() {
		return Objects.nonNull(this.totalPartNum);
	}

	/**
	 * Returns 0 when unset; hasPartNum1 reports whether a part number was given.
	 */
	public int getPartNum1() {
		return Objects.nonNull(this.partNum1) ? this.partNum1.intValue() : 0;
	}

	public UploadPartRequest setPartNum1(Integer partNum1) {
		this.partNum1 = partNum1;
		return this;
	}

	public boolean hasPartNum1() {
		return Objects.nonNull(this.partNum1);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UploadPartRequest").append("(");
		builder.append("{")
				.append("uploadSign").append(":").append(this.uploadSign).append(", ")
				.append("totalPartNum").append(":").append(this.totalPartNum).append(", ")
				.append("partNum1").append(":").append(this.partNum1).append(", ")
				.append("}");
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Collects every declared non-static, non-transient field with a non-null value into a map, keyed by its
	 * serialized name when annotated, otherwise by the field name.
	 */
	public Map<String, Object> toRestful() {
		// getDeclaredFields returns only this class's own fields, including the static constants,
		// which the check below skips.
		Field[] fields = this.getClass().getDeclaredFields();
		// Sized to the field count, which is an upper bound on the number of entries.
		Map<String, Object> restMap = new HashMap<>(fields.length);
		for (Field field : fields) {
			if (field != null && !Modifier.isStatic(field.getModifiers())
					&& !Modifier.isTransient(field.getModifiers())) {
				// Needed because every field is private; without it, field.get throws
				// IllegalAccessException.
				field.setAccessible(true);
				String fieldName = field.getName();
				SerializedName resetfulAnnotation = field.getAnnotation(SerializedName.class);
				if (resetfulAnnotation != null) {
					// Only value() of the annotation is used, so the key is always the primary
					// name. For example, partNum1 is stored under "part_num1".
					fieldName = resetfulAnnotation.value();
				}
				try {
					Object value = field.get(this);
					// Null values are left out. For example, with uploadSign "s", totalPartNum 3
					// and partNum1 unset, the map is {upload_sign=s, total_part_num=3}.
					if (value != null && !filterField(fieldName)) {
						restMap.put(fieldName, value);
					}
				} catch (Throwable t) {
					// A failure on one field is logged and that field is skipped. The loop carries
					// on, so the map can come back with fewer entries.
					Logger2.error(TAG, "toRestful", t);
				}
			}
		}
		return restMap;
	}

	/**
	 * Returns true only for the serialVersionUID name; the name is compared after any annotation
	 * has replaced it.
	 */
	private boolean filterField(String fieldName) {
		return SERIAL_VERSION_UID.equals(fieldName);
	}
}
