/*
 * Plain holder for reporting data attached to a right button. It has an op and sub-op, two integer
 * codes and three page label strings, each with a getter and setter and no checks.
 */
package com.melnodex.tuanzhang.base.domain;

public class ReportInfo {
    private String op;
    private String subOp;
    /**
     * Both int fields read 0 when never set, and the string fields read null.
     */
    private int pageSn;
    private int pageElSn;
    private String pageName;
    private String pageElement;
    private String pageSection;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getSubOp() {
        return subOp;
    }

    public void setSubOp(String subOp) {
        this.subOp = subOp;
    }

    public int getPageSn() {
        return pageSn;
    }

    public void setPageSn(int pageSn) {
        this.pageSn = pageSn;
    }

    public int getPageElSn() {
        return pageElSn;
    }

    public void setPageElSn(int pageElSn) {
        this.pageElSn = pageElSn;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageElement() {
        return pageElement;
    }

    public void setPageElement(String pageElement) {
        this.pageElement = pageElement;
    }

    public String getPageSection() {
        return pageSection;
    }

    public void setPageSection(String pageSection) {
        this.pageSection = pageSection;
    }
}
