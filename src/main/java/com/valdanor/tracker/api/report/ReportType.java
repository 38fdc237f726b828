/*
 * Lists the report kinds, each with a group number, a code and a path. Kinds in one group share
 * the group number and the path.
 */
package com.valdanor.tracker.api.report;

public enum ReportType {

    API_REPORT(1, 100, "/api/pmm/api"),

    APP_PAGE_REPORT(2, 200, "/api/pmm/page"),
    WEB_PAGE_REPORT(2, 201, "/api/pmm/page"),

    IMAGE_RESOURCE_REPORT(3, 300, "/api/pmm/static"),
    FILE_RESOURCE_REPORT(3, 301, "/api/pmm/static"),
    VIDEO_RESOURCE_REPORT(3, 302, "/api/pmm/static"),

    CUSTOM_REPORT(4, 400, "/api/pmm/defined"),

    API_ERROR_REPORT(5, 500, "/api/pmm/front_err"),
    RESOURCE_ERROR_REPORT(5, 501, "/api/pmm/front_err"),
    CUSTOM_ERROR_REPORT(5, 502, "/api/pmm/front_err"),

    FRONT_LOG_REPORT(6, 600, "/api/pmm/front_log");

    /**
     * For example, APP_PAGE_REPORT and WEB_PAGE_REPORT both carry group 2 and the same page path,
     * but their codes are 200 and 201, so only the code tells them apart.
     */
    ReportType(int group, int code, String path) {
        this.group = group;
        this.code = code;
        this.path = path;
    }

    private final int group;
    private final int code;
    private final String path;

    public int getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }
}
