/*
 * Describes one component for an update check: its name, installed version, build number, custom
 * properties and business types. Static factories build instances from a local component, an index
 * entry or just a name, passing null for whatever the source lacks. The list factory converts a
 * whole collection of local components. Instances cross processes through Parcel.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.a.a.c_2;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 更新检测组件实体类
 * 已有版本为 null，则全量更新，否则增量更新
 */
public class UpdateComp implements Parcelable, Serializable {

    /**
     * 已安装版本号。首次安装版本为 null
     */
    @c_2(a = "version")
    public String currentVersion;

    /**
     * 组件名字
     */
    @c_2(a = "cpnt_id")
    public String name;

    /**
     * 构建号
     */
    @c_2(a = "build_no")
    public String buildNumber;

    /**
     * 组件自定义属性
     */
    @c_2(a = "private_properties")
    public String privateProperties;

    /**
     * 支持的业务类型
     */
    @c_2(a = "bizTypes")
    public List<String> bizTypes;

    private static final long serialVersionUID = -3671266792271756099L;

    /**
     * Copies name, version, build number and custom properties from the local component. bizTypes
     * is null here, as it is in every static factory, so only the public constructor can set it.
     */
    public static UpdateComp fromLocalComp(LocalComponentInfo lci) {
        return new UpdateComp(lci.uniqueName, lci.version, lci.buildNumber, lci.privateProperties, null);
    }

    public static UpdateComp fromFakeComp(String name, String currentVersion) {
        return new UpdateComp(name, currentVersion, null, null, null);
    }

    public static UpdateComp fromOfflineIndexComp(String name, String currentVersion, String buildNumber) {
        return new UpdateComp(name, currentVersion, buildNumber, null, null);
    }

    public static UpdateComp fromIndexComp(IndexComponent ic) {
        return new UpdateComp(ic.getCompKey(), ic.getVersion(), ic.getBuildNo(), null, null);
    }

    public static UpdateComp fromOnlyName(String name) {
        return new UpdateComp(name, null, null, null, null);
    }

    /**
     * Returns a new empty list for a null or empty collection and skips null elements, so the
     * result can be shorter than the input. For example, three items including one null give two
     * entries, in iteration order.
     */
    public static List<UpdateComp> fromLocalComp(Collection<LocalComponentInfo> localCompList) {
        if (localCompList == null || localCompList.size() <= 0) return new ArrayList<>(0);

        List<UpdateComp> ucList = new ArrayList<>();
        for (LocalComponentInfo lci : localCompList) {
            if (lci != null) {
                ucList.add(fromLocalComp(lci));
            }
        }
        return ucList;
    }

    public UpdateComp(String name, String currentVersion, String buildNumber, String privateProperties,
                       List<String> bizTypes) {
        this.name = name;
        this.currentVersion = currentVersion;
        this.buildNumber = buildNumber;
        this.privateProperties = privateProperties;
        this.bizTypes = bizTypes;
    }


    public static final Creator<UpdateComp> CREATOR = new Parcelable.Creator<UpdateComp>() {
        @Override
        public UpdateComp createFromParcel(Parcel in) {
            return new UpdateComp(in);
        }

        @Override
        public UpdateComp[] newArray(int size) {
            return new UpdateComp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes, four strings and then the bizTypes list; a
     * list written as null is read back as null.
     */
    protected UpdateComp(Parcel in) {
        name = in.readString();
        currentVersion = in.readString();
        buildNumber = in.readString();
        privateProperties = in.readString();
        bizTypes = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(currentVersion);
        dest.writeString(buildNumber);
        dest.writeString(privateProperties);
        dest.writeStringList(bizTypes);
    }

    @Override
    public String toString() {
        // Gives, for example, "home:1.2.0", or "home:null" for an instance built by fromOnlyName.
        return name + ":" + currentVersion;
    }

}
