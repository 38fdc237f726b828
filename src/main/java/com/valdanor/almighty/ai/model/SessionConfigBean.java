package com.valdanor.almighty.ai.model;

import java.util.List;

/**
 * The config.json of a model component, parsed with the host's JsonConverter.
 */
public class SessionConfigBean {
    private String id;
    private String type;
    private int version;
    private List<String> output;
    private List<ModelConfigBean> model;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<String> getOutput() {
        return output;
    }

    public List<ModelConfigBean> getModel() {
        return model;
    }
}
