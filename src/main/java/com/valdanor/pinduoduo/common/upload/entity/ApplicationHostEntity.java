/*
 * Holds two host strings, a signature host and an upload host, as an immutable value. An instance
 * comes only from the nested builder: call create(), chain the two setters in any order, then call
 * build(), which copies both values, and any host never set stays null. Both constructors are
 * private, so code outside the builder cannot make an instance.
 */
package com.valdanor.pinduoduo.common.upload.entity;

public class ApplicationHostEntity {

    private String applicationSignatureHost;
    private String applicationUploadHost;

    private ApplicationHostEntity() {
    }

    private ApplicationHostEntity(ApplicationHostBuilder builder) {
        applicationSignatureHost = builder.applicationSignatureHost;
        applicationUploadHost = builder.applicationUploadHost;
    }

    public String getApplicationSignatureHost() {
        return applicationSignatureHost;
    }

    public String getApplicationUploadHost() {
        return applicationUploadHost;
    }

    @Override
    public String toString() {
        return "ApplicationHostEntity{" +
                "applicationSignatureHost=" + applicationSignatureHost + '\'' +
                ", applicationUploadHost=" + applicationUploadHost +
                '}';
    }

    /**
     * Each build() call makes a new entity from the builder's current values, so one builder can
     * produce several entities.
     */
    public static class ApplicationHostBuilder {

        private String applicationSignatureHost;
        private String applicationUploadHost;

        private ApplicationHostBuilder() {

        }

        public static ApplicationHostBuilder create() {
            return new ApplicationHostBuilder();
        }

        public ApplicationHostBuilder setApplicationSignatureHost(String applicationSignatureHost) {
            this.applicationSignatureHost = applicationSignatureHost;
            return this;
        }

        public ApplicationHostBuilder setApplicationUploadHost(String applicationUploadHost) {
            this.applicationUploadHost = applicationUploadHost;
            return this;
        }

        public ApplicationHostEntity build() {
            return new ApplicationHostEntity(this);
        }
    }
}
