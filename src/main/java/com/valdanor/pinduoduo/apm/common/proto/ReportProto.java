/*
 * Defines a protobuf-lite message, ReportData, with a name (field 1), a timestamp (field 2) and
 * four string-keyed maps: props (3), floats (4), extras (5) and counts (6, signed 64-bit values).
 * A built message is treated as fixed. The Builder works on its own copy and routes each change
 * through the message's private setters and mutable-map accessors. writeTo and getSerializedSize
 * walk the same fields in the same order. dynamicMethod answers the lite runtime's requests for
 * new instances, merging, stream parsing and the parser. The Builder can set name, timestamp,
 * props, floats and extras; counts is filled only by parsing or merging.
 */
package com.valdanor.pinduoduo.apm.common.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;

public final class ReportProto {

    public interface ReportDataOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class ReportData extends
            GeneratedMessageLite<ReportData, ReportData.Builder> implements
            ReportDataOrBuilder {

        /**
         * Starts every map as MapFieldLite's shared empty field and the name as empty. These are
         * also the values that writeTo treats as unset and skips.
         */
        private ReportData() {
            props_ = MapFieldLite.emptyMapField();
            floats_ = MapFieldLite.emptyMapField();
            extras_ = MapFieldLite.emptyMapField();
            counts_ = MapFieldLite.emptyMapField();
            name_ = "";
        }

        /**
         * Changed only while merging, when the other message's bits are ORed in.
         */
        private int bitField0_;

        private String name_;

        public String getName() {
            return name_;
        }

        /**
         * Rejects null with NullPointerException, so name_ is never null; writeTo and
         * getSerializedSize rely on this when they call isEmpty.
         */
        private void setName(String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
        }

        /**
         * Zero counts as unset: it is left out of the encoded bytes, and parsing such bytes gives
         * 0 again.
         */
        private long timestamp_;

        private void setTimestamp(long value) {

            timestamp_ = value;
        }

        /**
         * Holds the codec for one props entry, with a string key, a string value and empty strings
         * as defaults. Writing, sizing and parsing of field 3 all go through it.
         */
        private static final class PropsMapEntry {
            static final MapEntryLite<String, String> defaultEntry;

            static {
                defaultEntry = MapEntryLite.newDefaultInstance(
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.STRING,
                        "");
            }
        }

        /**
         * Stays the shared frozen empty field until the first write; internalGetMutableProps then
         * swaps in a mutable copy, so shared empty state is never edited.
         */
        private MapFieldLite<String, String> props_;

        private MapFieldLite<String, String> internalGetProps() {
            return props_;
        }

        /**
         * Copies props_ only while it is frozen. Later calls find it mutable and return the same
         * map, until MAKE_IMMUTABLE freezes it again.
         */
        private MapFieldLite<String, String> internalGetMutableProps() {
            if (!props_.isMutable()) {
                props_ = props_.mutableCopy();
            }
            return props_;
        }

        private Map<String, String> getMutableProps() {
            return internalGetMutableProps();
        }

        /**
         * Codec for field 4 entries: string key, float value, 0 as the default value.
         */
        private static final class FloatsMapEntry {
            static final MapEntryLite<String, Float> defaultEntry;

            static {
                defaultEntry = MapEntryLite.newDefaultInstance(
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.FLOAT,
                        0F);
            }
        }

        private MapFieldLite<String, Float> floats_;

        private MapFieldLite<String, Float> internalGetFloats() {
            return floats_;
        }

        /**
         * Applies the same copy-on-first-write rule as props, to floats_.
         */
        private MapFieldLite<String, Float> internalGetMutableFloats() {
            if (!floats_.isMutable()) {
                floats_ = floats_.mutableCopy();
            }
            return floats_;
        }

        private Map<String, Float> getMutableFloats() {
            return internalGetMutableFloats();
        }

        /**
         * Codec for field 5 entries, laid out like the props entry.
         */
        private static final class ExtrasMapEntry {
            static final MapEntryLite<String, String> defaultEntry;

            static {
                defaultEntry = MapEntryLite.newDefaultInstance(
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.STRING,
                        "");
            }
        }

        private MapFieldLite<String, String> extras_;

        private MapFieldLite<String, String> internalGetExtras() {
            return extras_;
        }

        /**
         * Applies the same copy-on-first-write rule as props, to extras_.
         */
        private MapFieldLite<String, String> internalGetMutableExtras() {
            if (!extras_.isMutable()) {
                extras_ = extras_.mutableCopy();
            }
            return extras_;
        }

        private Map<String, String> getMutableExtras() {
            return internalGetMutableExtras();
        }

        /**
         * Codec for field 6 entries. The SINT64 value type stores each count in zigzag form, so
         * small negative counts stay short on the wire.
         */
        private static final class CountsMapEntry {
            static final MapEntryLite<String, Long> defaultEntry;

            static {
                defaultEntry = MapEntryLite.newDefaultInstance(
                        WireFormat.FieldType.STRING,
                        "",
                        WireFormat.FieldType.SINT64,
                        0L);
            }
        }

        /**
         * Has no mutable accessor; only parsing and merging replace or fill it.
         */
        private MapFieldLite<String, Long> counts_;

        private MapFieldLite<String, Long> internalGetCounts() {
            return counts_;
        }

        /**
         * Emits fields in field-number order, skipping an empty name and a zero timestamp. Each
         * map pair is written as its own length-delimited entry under the map's field number, so a
         * props map with three pairs yields three field-3 records.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!name_.isEmpty()) {
                output.writeString(1, getName());
            }
            if (timestamp_ != 0L) {
                output.writeInt64(2, timestamp_);
            }
            for (Map.Entry<String, String> entry
                    : internalGetProps().entrySet()) {
                PropsMapEntry.defaultEntry.serializeTo(
                        output, 3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry
                    : internalGetFloats().entrySet()) {
                FloatsMapEntry.defaultEntry.serializeTo(
                        output, 4, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry
                    : internalGetExtras().entrySet()) {
                ExtrasMapEntry.defaultEntry.serializeTo(
                        output, 5, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry
                    : internalGetCounts().entrySet()) {
                CountsMapEntry.defaultEntry.serializeTo(
                        output, 6, entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            // memoizedSerializedSize holds -1 until it is first computed; after that the cached
            // value is returned. This relies on a built message not changing.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (!name_.isEmpty()) {
                size += CodedOutputStream
                        .computeStringSize(1, getName());
            }
            if (timestamp_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(2, timestamp_);
            }
            for (Map.Entry<String, String> entry
                    : internalGetProps().entrySet()) {
                size += PropsMapEntry.defaultEntry
                        .computeMessageSize(3, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Float> entry
                    : internalGetFloats().entrySet()) {
                size += FloatsMapEntry.defaultEntry
                        .computeMessageSize(4, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry
                    : internalGetExtras().entrySet()) {
                size += ExtrasMapEntry.defaultEntry
                        .computeMessageSize(5, entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Long> entry
                    : internalGetCounts().entrySet()) {
                size += CountsMapEntry.defaultEntry
                        .computeMessageSize(6, entry.getKey(), entry.getValue());
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Decodes data through the default instance's stream parsing. Malformed bytes raise
         * InvalidProtocolBufferException, which TrackerWrapper.makeReportData catches.
         */
        public static ReportData parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        /**
         * Each call returns a new Builder that starts from the immutable default instance.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Single entry point the lite runtime calls with an operation code. For VISIT, arg0 and
         * arg1 carry the visitor and the other message; for MERGE_FROM_STREAM, they carry the
         * input stream and extension registry. An operation without a case throws
         * UnsupportedOperationException.
         */
        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ReportData();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                // Freezes all four maps; the static initializer does this for DEFAULT_INSTANCE.
                case MAKE_IMMUTABLE: {
                    props_.makeImmutable();
                    floats_.makeImmutable();
                    extras_.makeImmutable();
                    counts_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                // Works field by field: the presence flags passed to the visitor mean non-empty
                // for name and non-zero for timestamp, and each map is handed to visitMap whole.
                case VISIT: {
                    GeneratedMessageLite.Visitor visitor =
                            (GeneratedMessageLite.Visitor) arg0;
                    ReportData other =
                            (ReportData) arg1;
                    name_ = visitor.visitString(
                            !name_.isEmpty(), name_,
                            !other.name_.isEmpty(), other.name_);
                    timestamp_ = visitor.visitLong(
                            timestamp_ != 0L, timestamp_,
                            other.timestamp_ != 0L, other.timestamp_);
                    props_ = visitor.visitMap(
                            props_, other.internalGetProps());
                    floats_ = visitor.visitMap(
                            floats_, other.internalGetFloats());
                    extras_ = visitor.visitMap(
                            extras_, other.internalGetExtras());
                    counts_ = visitor.visitMap(
                            counts_, other.internalGetCounts());
                    if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                // Reads tags until readTag returns 0 at the end of input. A tag is the field
                // number shifted left three bits plus the wire type: field 3, length-delimited
                // (type 2), gives 3*8+2 = 26, and field 2 as a varint gives 16. Each map is made
                // mutable before an entry goes in, and a repeated key overwrites the earlier
                // value.
                case MERGE_FROM_STREAM: {
                    CodedInputStream input =
                            (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry =
                            (ExtensionRegistryLite) arg1;
                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10: {

                                    // Fails with InvalidProtocolBufferException on bytes that are
                                    // not valid UTF-8.
                                    name_ = input.readStringRequireUtf8();
                                    break;
                                }
                                case 16: {

                                    timestamp_ = input.readInt64();
                                    break;
                                }
                                case 26: {
                                    if (!props_.isMutable()) {
                                        props_ = props_.mutableCopy();
                                    }
                                    PropsMapEntry.defaultEntry.parseInto(props_, input, extensionRegistry);
                                    break;
                                }
                                case 34: {
                                    if (!floats_.isMutable()) {
                                        floats_ = floats_.mutableCopy();
                                    }
                                    FloatsMapEntry.defaultEntry.parseInto(floats_, input, extensionRegistry);
                                    break;
                                }
                                case 42: {
                                    if (!extras_.isMutable()) {
                                        extras_ = extras_.mutableCopy();
                                    }
                                    ExtrasMapEntry.defaultEntry.parseInto(extras_, input, extensionRegistry);
                                    break;
                                }
                                case 50: {
                                    if (!counts_.isMutable()) {
                                        counts_ = counts_.mutableCopy();
                                    }
                                    CountsMapEntry.defaultEntry.parseInto(counts_, input, extensionRegistry);
                                    break;
                                }
                                // Fields with other numbers are skipped; skipField returns false
                                // on an end-group tag, which ends this message.
                                default: {
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            // Both kinds of failure leave as a RuntimeException wrapping an
                            // InvalidProtocolBufferException that carries this partly filled
                            // message.
                            throw new RuntimeException(
                                    e.setUnfinishedMessage(this));
                        } catch (IOException e) {
                            throw new RuntimeException(
                                    new InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                    // parsing done, falls through to return the default instance
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                // Creates the parser lazily with double-checked locking. PARSER is volatile, so a
                // thread that reads it as non-null also sees the fully built parser.
                case GET_PARSER: {
                    Parser parser = PARSER;
                    if (parser == null) {
                        synchronized (ReportData.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
            }
            throw new UnsupportedOperationException();
        }

        public static Parser<ReportData> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Shared empty, frozen message: the template for builders and parsing, and the answer to
         * GET_DEFAULT_INSTANCE.
         */
        private static final ReportData DEFAULT_INSTANCE;
        private static volatile Parser<ReportData> PARSER;

        static {
            DEFAULT_INSTANCE = new ReportData();
            DEFAULT_INSTANCE.makeImmutable();
        }

        /**
         * Each setter calls copyOnWrite before touching instance, so a message already returned by
         * build is not changed by later calls. Each setter returns this for chaining.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        ReportData, Builder> implements
                ReportDataOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setName(String value) {
                copyOnWrite();
                instance.setName(value);
                return this;
            }

            public Builder setTimestamp(long value) {
                copyOnWrite();
                instance.setTimestamp(value);
                return this;
            }

            /**
             * Adds or replaces each pair in props, copying values as given; TrackerWrapper strips
             * null pairs before calling.
             */
            public Builder putAllProps(
                    Map<String, String> values) {
                copyOnWrite();
                instance.getMutableProps().putAll(values);
                return this;
            }

            public Builder putAllFloats(
                    Map<String, Float> values) {
                copyOnWrite();
                instance.getMutableFloats().putAll(values);
                return this;
            }

            public Builder putAllExtras(
                    Map<String, String> values) {
                copyOnWrite();
                instance.getMutableExtras().putAll(values);
                return this;
            }

        }
    }

}
