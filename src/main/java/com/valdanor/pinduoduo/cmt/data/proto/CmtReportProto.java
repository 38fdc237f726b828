package com.valdanor.pinduoduo.cmt.data.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;

/**
 * The PMM report messages (protobuf-lite 3.0), written in the form protoc gives for this schema:
 * <pre>
 * message LongList { repeated int64 values = 1; }
 * message FloatList { repeated float values = 1; }
 * message ReportData {
 *   int32 group = 1; int32 code = 2; int64 timestamp = 3; int32 sampling_ratio = 4; string id = 5;
 *   map&lt;string, string&gt; tags = 6; map&lt;string, string&gt; extras = 7;
 *   map&lt;string, LongList&gt; long_fields = 8; map&lt;string, FloatList&gt; float_fields = 9;
 * }
 * message ReportArray {
 *   int32 sampling_ratio = 1; int64 timestamp = 2; int32 seq = 3; int64 checksum = 4;
 *   string app = 5; string biz_side = 6; map&lt;string, string&gt; tags = 7; repeated ReportData data = 8;
 * }
 * </pre>
 */
public final class CmtReportProto {

    private CmtReportProto() {
    }

    private static <K, V> MapFieldLite<K, V> mutable(MapFieldLite<K, V> map) {
        return map.isMutable() ? map : map.mutableCopy();
    }

    private static MapEntryLite<String, String> stringEntry() {
        return MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.STRING, "");
    }

    private static RuntimeException parseFailure(IOException e, GeneratedMessageLite<?, ?> message) {
        InvalidProtocolBufferException invalid = e instanceof InvalidProtocolBufferException
                ? (InvalidProtocolBufferException) e : new InvalidProtocolBufferException(e.getMessage());
        return new RuntimeException(invalid.setUnfinishedMessage(message));
    }

    public interface LongListOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class LongList extends GeneratedMessageLite<LongList, LongList.Builder> implements LongListOrBuilder {
        private Internal.LongList values_ = emptyLongList();
        private int valuesMemoizedSerializedSize = -1;

        private LongList() {
        }

        public java.util.List<Long> getValuesList() {
            return values_;
        }

        private void ensureValuesIsMutable() {
            if (!values_.isModifiable()) {
                values_ = mutableCopy(values_);
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (values_.size() > 0) {
                output.writeUInt32NoTag(10);
                output.writeUInt32NoTag(valuesMemoizedSerializedSize);
            }
            for (int i = 0; i < values_.size(); i++) {
                output.writeInt64NoTag(values_.getLong(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int dataSize = 0;
            for (int i = 0; i < values_.size(); i++) {
                dataSize += CodedOutputStream.computeInt64SizeNoTag(values_.getLong(i));
            }
            size = dataSize;
            if (!values_.isEmpty()) {
                size += 1 + CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            valuesMemoizedSerializedSize = dataSize;
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static LongList getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new LongList();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    values_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    LongList other = (LongList) arg1;
                    values_ = ((Visitor) arg0).visitLongList(values_, other.values_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    ensureValuesIsMutable();
                                    values_.addLong(input.readInt64());
                                    break;
                                case 10: {
                                    int limit = input.pushLimit(input.readRawVarint32());
                                    ensureValuesIsMutable();
                                    while (input.getBytesUntilLimit() > 0) {
                                        values_.addLong(input.readInt64());
                                    }
                                    input.popLimit(limit);
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        throw parseFailure(e, this);
                    }
                }
                // falls through: parsing done
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (LongList.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
            }
            throw new UnsupportedOperationException();
        }

        private static final LongList DEFAULT_INSTANCE;
        private static volatile Parser<LongList> PARSER;

        static {
            DEFAULT_INSTANCE = new LongList();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<LongList, Builder> implements LongListOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder addValues(long value) {
                copyOnWrite();
                instance.ensureValuesIsMutable();
                instance.values_.addLong(value);
                return this;
            }

            public Builder addAllValues(Iterable<? extends Long> values) {
                copyOnWrite();
                instance.ensureValuesIsMutable();
                for (Long value : values) {
                    instance.values_.addLong(value);
                }
                return this;
            }
        }
    }

    public interface FloatListOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class FloatList extends GeneratedMessageLite<FloatList, FloatList.Builder> implements FloatListOrBuilder {
        private Internal.FloatList values_ = emptyFloatList();

        private FloatList() {
        }

        public java.util.List<Float> getValuesList() {
            return values_;
        }

        private void ensureValuesIsMutable() {
            if (!values_.isModifiable()) {
                values_ = mutableCopy(values_);
            }
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (values_.size() > 0) {
                output.writeUInt32NoTag(10);
                output.writeUInt32NoTag(4 * values_.size());
            }
            for (int i = 0; i < values_.size(); i++) {
                output.writeFloatNoTag(values_.getFloat(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int dataSize = 4 * values_.size();
            size = dataSize;
            if (!values_.isEmpty()) {
                size += 1 + CodedOutputStream.computeInt32SizeNoTag(dataSize);
            }
            memoizedSerializedSize = size;
            return size;
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static FloatList getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new FloatList();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    values_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    FloatList other = (FloatList) arg1;
                    values_ = ((Visitor) arg0).visitFloatList(values_, other.values_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 13:
                                    ensureValuesIsMutable();
                                    values_.addFloat(input.readFloat());
                                    break;
                                case 10: {
                                    int limit = input.pushLimit(input.readRawVarint32());
                                    ensureValuesIsMutable();
                                    while (input.getBytesUntilLimit() > 0) {
                                        values_.addFloat(input.readFloat());
                                    }
                                    input.popLimit(limit);
                                    break;
                                }
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        throw parseFailure(e, this);
                    }
                }
                // falls through: parsing done
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (FloatList.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
            }
            throw new UnsupportedOperationException();
        }

        private static final FloatList DEFAULT_INSTANCE;
        private static volatile Parser<FloatList> PARSER;

        static {
            DEFAULT_INSTANCE = new FloatList();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<FloatList, Builder> implements FloatListOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder addAllValues(Iterable<? extends Float> values) {
                copyOnWrite();
                instance.ensureValuesIsMutable();
                for (Float value : values) {
                    instance.values_.addFloat(value);
                }
                return this;
            }
        }
    }

    public interface ReportDataOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class ReportData extends GeneratedMessageLite<ReportData, ReportData.Builder> implements ReportDataOrBuilder {
        private static final MapEntryLite<String, String> TAGS_ENTRY = stringEntry();
        private static final MapEntryLite<String, String> EXTRAS_ENTRY = stringEntry();
        private static final MapEntryLite<String, LongList> LONG_FIELDS_ENTRY = MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, LongList.getDefaultInstance());
        private static final MapEntryLite<String, FloatList> FLOAT_FIELDS_ENTRY = MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, FloatList.getDefaultInstance());

        private int group_;
        private int code_;
        private long timestamp_;
        private int samplingRatio_;
        private String id_ = "";
        private MapFieldLite<String, String> tags_ = MapFieldLite.emptyMapField();
        private MapFieldLite<String, String> extras_ = MapFieldLite.emptyMapField();
        private MapFieldLite<String, LongList> longFields_ = MapFieldLite.emptyMapField();
        private MapFieldLite<String, FloatList> floatFields_ = MapFieldLite.emptyMapField();

        private ReportData() {
        }

        public int getGroup() {
            return group_;
        }

        public int getCode() {
            return code_;
        }

        public long getTimestamp() {
            return timestamp_;
        }

        public String getId() {
            return id_;
        }

        public Map<String, String> getTagsMap() {
            return java.util.Collections.unmodifiableMap(tags_);
        }

        public String getTagsOrDefault(String key, String defaultValue) {
            String value = tags_.get(key);
            return value != null ? value : defaultValue;
        }

        public Map<String, String> getExtrasMap() {
            return java.util.Collections.unmodifiableMap(extras_);
        }

        public Map<String, LongList> getLongFieldsMap() {
            return java.util.Collections.unmodifiableMap(longFields_);
        }

        public Map<String, FloatList> getFloatFieldsMap() {
            return java.util.Collections.unmodifiableMap(floatFields_);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (group_ != 0) {
                output.writeInt32(1, group_);
            }
            if (code_ != 0) {
                output.writeInt32(2, code_);
            }
            if (timestamp_ != 0L) {
                output.writeInt64(3, timestamp_);
            }
            if (samplingRatio_ != 0) {
                output.writeInt32(4, samplingRatio_);
            }
            if (!id_.isEmpty()) {
                output.writeString(5, id_);
            }
            for (Map.Entry<String, String> entry : tags_.entrySet()) {
                TAGS_ENTRY.serializeTo(output, 6, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : extras_.entrySet()) {
                EXTRAS_ENTRY.serializeTo(output, 7, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, LongList> entry : longFields_.entrySet()) {
                LONG_FIELDS_ENTRY.serializeTo(output, 8, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, FloatList> entry : floatFields_.entrySet()) {
                FLOAT_FIELDS_ENTRY.serializeTo(output, 9, entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (group_ != 0) {
                size += CodedOutputStream.computeInt32Size(1, group_);
            }
            if (code_ != 0) {
                size += CodedOutputStream.computeInt32Size(2, code_);
            }
            if (timestamp_ != 0L) {
                size += CodedOutputStream.computeInt64Size(3, timestamp_);
            }
            if (samplingRatio_ != 0) {
                size += CodedOutputStream.computeInt32Size(4, samplingRatio_);
            }
            if (!id_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(5, id_);
            }
            for (Map.Entry<String, String> entry : tags_.entrySet()) {
                size += TAGS_ENTRY.computeMessageSize(6, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : extras_.entrySet()) {
                size += EXTRAS_ENTRY.computeMessageSize(7, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, LongList> entry : longFields_.entrySet()) {
                size += LONG_FIELDS_ENTRY.computeMessageSize(8, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, FloatList> entry : floatFields_.entrySet()) {
                size += FLOAT_FIELDS_ENTRY.computeMessageSize(9, entry.getKey(), entry.getValue());
            }
            memoizedSerializedSize = size;
            return size;
        }

        public static ReportData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Parser<ReportData> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ReportData();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    tags_.makeImmutable();
                    extras_.makeImmutable();
                    longFields_.makeImmutable();
                    floatFields_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    ReportData other = (ReportData) arg1;
                    group_ = visitor.visitInt(group_ != 0, group_, other.group_ != 0, other.group_);
                    code_ = visitor.visitInt(code_ != 0, code_, other.code_ != 0, other.code_);
                    timestamp_ = visitor.visitLong(timestamp_ != 0L, timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    samplingRatio_ = visitor.visitInt(samplingRatio_ != 0, samplingRatio_, other.samplingRatio_ != 0, other.samplingRatio_);
                    id_ = visitor.visitString(!id_.isEmpty(), id_, !other.id_.isEmpty(), other.id_);
                    tags_ = visitor.visitMap(tags_, other.tags_);
                    extras_ = visitor.visitMap(extras_, other.extras_);
                    longFields_ = visitor.visitMap(longFields_, other.longFields_);
                    floatFields_ = visitor.visitMap(floatFields_, other.floatFields_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite registry = (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    group_ = input.readInt32();
                                    break;
                                case 16:
                                    code_ = input.readInt32();
                                    break;
                                case 24:
                                    timestamp_ = input.readInt64();
                                    break;
                                case 32:
                                    samplingRatio_ = input.readInt32();
                                    break;
                                case 42:
                                    id_ = input.readStringRequireUtf8();
                                    break;
                                case 50:
                                    tags_ = mutable(tags_);
                                    TAGS_ENTRY.parseInto(tags_, input, registry);
                                    break;
                                case 58:
                                    extras_ = mutable(extras_);
                                    EXTRAS_ENTRY.parseInto(extras_, input, registry);
                                    break;
                                case 66:
                                    longFields_ = mutable(longFields_);
                                    LONG_FIELDS_ENTRY.parseInto(longFields_, input, registry);
                                    break;
                                case 74:
                                    floatFields_ = mutable(floatFields_);
                                    FLOAT_FIELDS_ENTRY.parseInto(floatFields_, input, registry);
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        throw parseFailure(e, this);
                    }
                }
                // falls through: parsing done
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ReportData.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
            }
            throw new UnsupportedOperationException();
        }

        private static final ReportData DEFAULT_INSTANCE;
        private static volatile Parser<ReportData> PARSER;

        static {
            DEFAULT_INSTANCE = new ReportData();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ReportData, Builder> implements ReportDataOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setGroup(int value) {
                copyOnWrite();
                instance.group_ = value;
                return this;
            }

            public Builder setCode(int value) {
                copyOnWrite();
                instance.code_ = value;
                return this;
            }

            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.timestamp_ = value;
                return this;
            }

            public Builder setSamplingRatio(int value) {
                copyOnWrite();
                instance.samplingRatio_ = value;
                return this;
            }

            public Builder setId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                instance.id_ = value;
                return this;
            }

            public Builder putTags(String key, String value) {
                if (key == null || value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                instance.tags_ = mutable(instance.tags_);
                instance.tags_.put(key, value);
                return this;
            }

            public Builder putAllTags(Map<String, String> values) {
                copyOnWrite();
                instance.tags_ = mutable(instance.tags_);
                instance.tags_.putAll(values);
                return this;
            }

            public Builder putAllExtras(Map<String, String> values) {
                copyOnWrite();
                instance.extras_ = mutable(instance.extras_);
                instance.extras_.putAll(values);
                return this;
            }

            public Builder putAllLongFields(Map<String, LongList> values) {
                copyOnWrite();
                instance.longFields_ = mutable(instance.longFields_);
                instance.longFields_.putAll(values);
                return this;
            }

            public Builder putAllFloatFields(Map<String, FloatList> values) {
                copyOnWrite();
                instance.floatFields_ = mutable(instance.floatFields_);
                instance.floatFields_.putAll(values);
                return this;
            }
        }
    }

    public interface ReportArrayOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class ReportArray extends GeneratedMessageLite<ReportArray, ReportArray.Builder> implements ReportArrayOrBuilder {
        private static final MapEntryLite<String, String> TAGS_ENTRY = stringEntry();

        private int samplingRatio_;
        private long timestamp_;
        private int seq_;
        private long checksum_;
        private String app_ = "";
        private String bizSide_ = "";
        private MapFieldLite<String, String> tags_ = MapFieldLite.emptyMapField();
        private Internal.ProtobufList<ReportData> data_ = emptyProtobufList();

        private ReportArray() {
        }

        public int getSamplingRatio() {
            return samplingRatio_;
        }

        public int getSeq() {
            return seq_;
        }

        public long getChecksum() {
            return checksum_;
        }

        public String getApp() {
            return app_;
        }

        public String getBizSide() {
            return bizSide_;
        }

        public Map<String, String> getTagsMap() {
            return java.util.Collections.unmodifiableMap(tags_);
        }

        public java.util.List<ReportData> getDataList() {
            return data_;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (samplingRatio_ != 0) {
                output.writeInt32(1, samplingRatio_);
            }
            if (timestamp_ != 0L) {
                output.writeInt64(2, timestamp_);
            }
            if (seq_ != 0) {
                output.writeInt32(3, seq_);
            }
            if (checksum_ != 0L) {
                output.writeInt64(4, checksum_);
            }
            if (!app_.isEmpty()) {
                output.writeString(5, app_);
            }
            if (!bizSide_.isEmpty()) {
                output.writeString(6, bizSide_);
            }
            for (Map.Entry<String, String> entry : tags_.entrySet()) {
                TAGS_ENTRY.serializeTo(output, 7, entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < data_.size(); i++) {
                output.writeMessage(8, data_.get(i));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (samplingRatio_ != 0) {
                size += CodedOutputStream.computeInt32Size(1, samplingRatio_);
            }
            if (timestamp_ != 0L) {
                size += CodedOutputStream.computeInt64Size(2, timestamp_);
            }
            if (seq_ != 0) {
                size += CodedOutputStream.computeInt32Size(3, seq_);
            }
            if (checksum_ != 0L) {
                size += CodedOutputStream.computeInt64Size(4, checksum_);
            }
            if (!app_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(5, app_);
            }
            if (!bizSide_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(6, bizSide_);
            }
            for (Map.Entry<String, String> entry : tags_.entrySet()) {
                size += TAGS_ENTRY.computeMessageSize(7, entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < data_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(8, data_.get(i));
            }
            memoizedSerializedSize = size;
            return size;
        }

        public static ReportArray parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ReportArray();
                case IS_INITIALIZED:
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    tags_.makeImmutable();
                    data_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    ReportArray other = (ReportArray) arg1;
                    samplingRatio_ = visitor.visitInt(samplingRatio_ != 0, samplingRatio_, other.samplingRatio_ != 0, other.samplingRatio_);
                    timestamp_ = visitor.visitLong(timestamp_ != 0L, timestamp_, other.timestamp_ != 0L, other.timestamp_);
                    seq_ = visitor.visitInt(seq_ != 0, seq_, other.seq_ != 0, other.seq_);
                    checksum_ = visitor.visitLong(checksum_ != 0L, checksum_, other.checksum_ != 0L, other.checksum_);
                    app_ = visitor.visitString(!app_.isEmpty(), app_, !other.app_.isEmpty(), other.app_);
                    bizSide_ = visitor.visitString(!bizSide_.isEmpty(), bizSide_, !other.bizSide_.isEmpty(), other.bizSide_);
                    tags_ = visitor.visitMap(tags_, other.tags_);
                    data_ = visitor.visitList(data_, other.data_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite registry = (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    samplingRatio_ = input.readInt32();
                                    break;
                                case 16:
                                    timestamp_ = input.readInt64();
                                    break;
                                case 24:
                                    seq_ = input.readInt32();
                                    break;
                                case 32:
                                    checksum_ = input.readInt64();
                                    break;
                                case 42:
                                    app_ = input.readStringRequireUtf8();
                                    break;
                                case 50:
                                    bizSide_ = input.readStringRequireUtf8();
                                    break;
                                case 58:
                                    tags_ = mutable(tags_);
                                    TAGS_ENTRY.parseInto(tags_, input, registry);
                                    break;
                                case 66:
                                    if (!data_.isModifiable()) {
                                        data_ = mutableCopy(data_);
                                    }
                                    data_.add(input.readMessage(ReportData.parser(), registry));
                                    break;
                                default:
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        throw parseFailure(e, this);
                    }
                }
                // falls through: parsing done
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    if (PARSER == null) {
                        synchronized (ReportArray.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
            }
            throw new UnsupportedOperationException();
        }

        private static final ReportArray DEFAULT_INSTANCE;
        private static volatile Parser<ReportArray> PARSER;

        static {
            DEFAULT_INSTANCE = new ReportArray();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ReportArray, Builder> implements ReportArrayOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setSamplingRatio(int value) {
                copyOnWrite();
                instance.samplingRatio_ = value;
                return this;
            }

            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.timestamp_ = value;
                return this;
            }

            public Builder setSeq(int value) {
                copyOnWrite();
                instance.seq_ = value;
                return this;
            }

            public Builder setChecksum(long value) {
                copyOnWrite();
                instance.checksum_ = value;
                return this;
            }

            public Builder setApp(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                instance.app_ = value;
                return this;
            }

            public Builder setBizSide(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                instance.bizSide_ = value;
                return this;
            }

            public Builder putTags(String key, String value) {
                if (key == null || value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                instance.tags_ = mutable(instance.tags_);
                instance.tags_.put(key, value);
                return this;
            }

            public Builder putAllTags(Map<String, String> values) {
                copyOnWrite();
                instance.tags_ = mutable(instance.tags_);
                instance.tags_.putAll(values);
                return this;
            }

            public Builder addData(ReportData value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                copyOnWrite();
                if (!instance.data_.isModifiable()) {
                    instance.data_ = mutableCopy(instance.data_);
                }
                instance.data_.add(value);
                return this;
            }

            public int getDataCount() {
                return instance.data_.size();
            }
        }
    }
}
