/*
 * Describes a page's right button by its title, share data and report data.
 * JSApiSetNavigatorOrToWithRightBtn forwards it to either openPage or setRightButton, and its
 * fields stay null until set.
 */
package com.melnodex.tuanzhang.base.domain;

import com.melnodex.tuanzhang.entity.title.ShareInfo;

public class RightBtnInfo {
    private String btnTitle;
    private ShareInfo shareInfo;
    private ReportInfo reportInfo;

    public String getBtnTitle() {
        return btnTitle;
    }

    public void setBtnTitle(String btnTitle) {
        this.btnTitle = btnTitle;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }
}
