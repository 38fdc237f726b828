/*
 * Holds a config version pair, cv and cvv, as read by Gson. Equality compares both strings.
 * getSupplier lazily builds and keeps a supplier of a CvParser for cv, and isAvailable uses it to
 * decide whether the version parses as valid.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.Serializable;
import java.util.Objects;

public class LocalConfigVer implements Serializable {
    @SerializedName("cv")
    public String cv;

    @SerializedName("cvv")
    public String cvv;

    /**
     * Transient, and left out of equals and hashCode, so two versions with the same strings
     * compare equal whether or not either has built its supplier.
     */
    private transient Supplier<CvParser> supplierCache = null;

    @Override
    public String toString() {
        return "LocalConfigVer{" +
                "cv='" + cv + '\'' +
                ", cvv=" + cvv +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalConfigVer that = (LocalConfigVer) o;
        return Objects.equals(cv, that.cv) && Objects.equals(cvv, that.cvv);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cv, cvv);
    }

    public LocalConfigVer(String cv, String cvv) {
        this.cv = cv;
        this.cvv = cvv;
    }

    public Supplier<CvParser> getSupplier() {
        // Built on the first call and reused afterwards. The inner supplier makes a parser on each
        // get, using CvParser.defaultCv() when cv is null or empty, and is wrapped by
        // Functions.cache.
        if (supplierCache == null) {
            supplierCache = Functions.cache(new Supplier<CvParser>() {
                protected CvParser createParser() {
                    if (TextUtils.isEmpty(cv)) {
                        return CvParser.defaultCv();
                    }
                    return new CvParser(cv);
                }

                @Override
                public CvParser get() {
                    return createParser();
                }
            });
        }
        return supplierCache;
    }

    /**
     * Both strings are empty, so its parser comes from CvParser.defaultCv().
     */
    public static LocalConfigVer empty() {
        return new LocalConfigVer("", "");
    }

    public boolean isAvailable() {
        // True only when the supplier yields a non-null parser whose isValid returns true; get()
        // is called up to twice here.
        return getSupplier() != null && getSupplier().get() != null &&
                getSupplier().get().isValid();
    }
}
