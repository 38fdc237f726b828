/*
 * Value pair of component id and version whose equality and hash cover both fields, so it can
 * serve as a map key or set element.
 */
package com.valdanor.pinduoduo.arch.vita.base;

public class CompIdVer {

    protected String compId;
    protected String version;

    public CompIdVer(String compId, String version) {
        this.compId = compId;
        this.version = version;
    }

    public String getCompId() {
        return compId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompIdVer that = (CompIdVer) o;

        // Both fields must be non-null here and in hashCode, or a NullPointerException follows;
        // the getClass check means a subclass instance never equals a plain CompIdVer.
        if (!compId.equals(that.compId)) return false;
        return version.equals(that.version);
    }

    @Override
    public int hashCode() {
        int result = compId.hashCode();
        result = 31 * result + version.hashCode();
        return result;
    }
}
