/*
 * One named player option with a numeric category and a value held in one of three typed fields;
 * each constructor fills exactly one of them. JSON may also supply grey-test keys and a nested
 * option. Identity is the pair of category and name only, which is what lets list lookups such as
 * indexOf find an entry to replace regardless of its value.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class PlayerOption {
    public PlayerOption(String name, int category, Long longVal) {
        this.optName = name;
        this.category = category;
        this.longVal = longVal;
    }
    public PlayerOption(String name, int category, Float floatVal) {
        this.optName = name;
        this.category = category;
        this.floatVal = floatVal;
    }
    public PlayerOption(String name, int category, String stringVal) {
        this.optName = name;
        this.category = category;
        this.stringVal = stringVal;
    }
    /**
     * 属性的类目
     */
    public int category;
    /**
     * 属性键值
     */
    @SerializedName("optname")
    public String optName;
    /**
     * 属性值
     */
    @SerializedName("longval")
    public Long longVal;
    /**
     * 属性值
     */
    @SerializedName("stringval")
    public String stringVal;
    /**
     * 属性值
     */
    @SerializedName("floatval")
    public Float floatVal;
    /**
     * 属性AB key
     */
    @SerializedName("ab_key")
    public String abKey;
    /**
     * 属性ab3 key
     */
    @SerializedName("ab_3_key")
    public String ab3Key;

    @SerializedName("grey_option")
    public PlayerOption option;

    @Override
    public int hashCode() {
        if (TextUtils.isEmpty(optName)) {
            return super.hashCode();
        }
        // Adds the category to the name hash, e.g. name "a" (hash 97) with category 4 gives 101.
        // An empty or null name falls back to the per-object hash.
        return optName.hashCode() + category;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PlayerOption option = (PlayerOption) obj;
        // Values, keys and the nested option are ignored here. A subclass instance never equals a
        // PlayerOption, because the runtime classes must match exactly.
        return category == option.category && TextUtils.equals(optName, option.optName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PlayerOption: {\n").append("category: ").append(category).append("\n")
                .append("optname: ").append(optName).append("\n")
                .append("longval: ").append(longVal).append("\n")
                .append("stringval: ").append(stringVal).append("\n")
                .append("floatval: ").append(floatVal).append("\n")
                .append("abKey: ").append(abKey).append("\n")
                .append("ab3Key: ").append(ab3Key).append("\n")
                .append("}\n");
        return builder.toString();
    }
}
