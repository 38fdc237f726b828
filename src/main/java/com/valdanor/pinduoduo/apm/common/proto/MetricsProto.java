/*
 * Defines the protobuf-lite message MetricsData: a repeated list of ReportData samples as field 1,
 * plus three string-keyed maps: tags and attrs of strings as fields 2 and 4, and values of floats
 * as field 3. Messages start from an immutable DEFAULT_INSTANCE, and MetricsDataBuilder copies
 * before each change and appends samples. writeTo and getSerializedSize encode the four fields in
 * the same order. The protobuf runtime calls dynamicMethod to create instances, freeze them, merge
 * them and parse them from a stream.
 */
package com.valdanor.pinduoduo.apm.common.proto;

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
import com.valdanor.pinduoduo.apm.common.proto.ReportProto.ReportData;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class MetricsProto {

  public interface MetricsDataOrBuilder extends
      MessageLiteOrBuilder {
  }

  public  static final class MetricsData extends
      GeneratedMessageLite<
        MetricsData, MetricsData.MetricsDataBuilder> implements
      MetricsDataOrBuilder {
    private MetricsData() {
      // New messages start with the shared empty list, which cannot be changed;
      // ensureSamplesMutable swaps in a copy before the first add.
      samples_ = emptyProtobufList();
    }
    private Internal.ProtobufList<ReportData> samples_;

    public int getSamplesCount() {
      return samples_.size();
    }
    private void ensureSamplesMutable() {
      // Copies only when the list is frozen, as it is on DEFAULT_INSTANCE and after
      // MAKE_IMMUTABLE, so a shared list is never changed in place.
      if (!samples_.isModifiable()) {
        samples_ = mutableCopy(samples_);
       }
      }

    private void addSamples(ReportData value) {
      // A null sample throws NullPointerException before the list is touched.
      Objects.requireNonNull(value);
      ensureSamplesMutable();
      samples_.add(value);
    }
    private static final class TagsMapCodec {
      /**
       * Entry codec for tags: string key and value, each defaulting to "", written as a nested
       * entry message for each map entry.
       */
      static final MapEntryLite<
          String, String> CODEC
          = MapEntryLite.newDefaultInstance(
              WireFormat.FieldType.STRING,
              "",
              WireFormat.FieldType.STRING,
              "");
    }
    private MapFieldLite<
        String, String> tags_ =
            MapFieldLite.emptyMapField();
    private MapFieldLite<String, String>
    getTagsMap() {
      return tags_;
    }
    private static final class ValuesMapCodec {
      /**
       * Same shape as the tags codec, but values are floats with default 0.
       */
      static final MapEntryLite<
          String, Float> CODEC
          = MapEntryLite.newDefaultInstance(
              WireFormat.FieldType.STRING,
              "",
              WireFormat.FieldType.FLOAT,
              Float.valueOf(0F));
    }
    private MapFieldLite<
        String, Float> values_ =
            MapFieldLite.emptyMapField();
    private MapFieldLite<String, Float>
    getValuesMap() {
      return values_;
    }
    private static final class AttrsMapCodec {
      static final MapEntryLite<
          String, String> CODEC
          = MapEntryLite.newDefaultInstance(
              WireFormat.FieldType.STRING,
              "",
              WireFormat.FieldType.STRING,
              "");
    }
    private MapFieldLite<
        String, String> attrs_ =
            MapFieldLite.emptyMapField();
    private MapFieldLite<String, String>
    getAttrsMap() {
      return attrs_;
    }

    /**
     * Writes fields in number order 1 to 4, with each map entry as its own record. getSerializedSize() must count
     * exactly these fields.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      for (int i = 0; i < samples_.size(); i++) {
        output.writeMessage(1, samples_.get(i));
      }
      for (Map.Entry<String, String> entry :
          getTagsMap().entrySet()) {
        TagsMapCodec.CODEC.serializeTo(output, 2,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, Float> entry :
          getValuesMap().entrySet()) {
        ValuesMapCodec.CODEC.serializeTo(output, 3,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, String> entry :
          getAttrsMap().entrySet()) {
        AttrsMapCodec.CODEC.serializeTo(output, 4,
            entry.getKey(), entry.getValue());
      }
    }

    @Override
    public int getSerializedSize() {
      // -1 means not yet computed. Any other value is returned as is, and a freshly summed size is
      // stored in memoizedSerializedSize for later calls.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < samples_.size(); i++) {
        // computeMessageSize counts the field tag and length prefix as well as the sample's bytes,
        // matching what writeMessage emits.
        size += CodedOutputStream
          .computeMessageSize(1, samples_.get(i));
      }
      for (Map.Entry<String, String> entry :
           getTagsMap().entrySet()) {
        size += TagsMapCodec.CODEC.computeMessageSize(2,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, Float> entry :
           getValuesMap().entrySet()) {
        size += ValuesMapCodec.CODEC.computeMessageSize(3,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, String> entry :
           getAttrsMap().entrySet()) {
        size += AttrsMapCodec.CODEC.computeMessageSize(4,
            entry.getKey(), entry.getValue());
      }
      // Later calls return this cached size without recounting, so the fields must not change once
      // it is stored.
      memoizedSerializedSize = size;
      return size;
    }

    public static MetricsDataBuilder newBuilder() {
      // Starts from the frozen default instance; the builder copies it before its first change.
      return DEFAULT_INSTANCE.toBuilder();
    }

    @Override
    protected final Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new MetricsData();
        }
        case IS_INITIALIZED: {
          // Any non-null result reports the message as initialized; there are no required fields
          // to check.
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // Freezes all four collections, so later merges or parses must copy them first, as the
          // isModifiable and isMutable checks below do.
          samples_.makeImmutable();
          tags_.makeImmutable();
          values_.makeImmutable();
          attrs_.makeImmutable();
          return null;
        }
        case NEW_BUILDER: {
          return new MetricsDataBuilder();
        }
        case VISIT: {
          GeneratedMessageLite.Visitor visitor =
              (GeneratedMessageLite.Visitor) arg0;
          MetricsData other = (MetricsData) arg1;
          // Each of the four fields is merged from other here. A new field also needs lines in
          // MAKE_IMMUTABLE, MERGE_FROM_STREAM, writeTo() and getSerializedSize().
          samples_= visitor.visitList(samples_,
              other.samples_);
          tags_= visitor.visitMap(
              tags_, other.getTagsMap());
          values_= visitor.visitMap(
              values_, other.getValuesMap());
          attrs_= visitor.visitMap(
              attrs_, other.getAttrsMap());
          return this;
      }
        case MERGE_FROM_STREAM: {
          CodedInputStream input = (CodedInputStream) arg0;
          ExtensionRegistryLite extensionRegistry =
              (ExtensionRegistryLite) arg1;
          try {
            boolean done = false;
            // Tags: 10 = samples, 18 = tags, 26 = values, 34 = attrs.
            while (!done) {
              int tag = input.readTag();
              // Each tag is the field number times 8 plus wire type 2 (length-delimited), e.g.
              // attrs is field 4, giving 4 × 8 + 2 = 34.
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  // Any other tag goes to input.skipField. A false result stops reading, as tag 0 does.
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  // Copies a frozen list before appending, so a parse never changes a list shared
                  // with another message.
                  if (!samples_.isModifiable()) {
                    samples_ =
                        mutableCopy(samples_);
                  }
                  samples_.add(
                      input.readMessage(ReportData.parser(), extensionRegistry));
                  break;
                }
                case 18: {
                  if (!tags_.isMutable()) {
                    tags_ =
                        tags_.mutableCopy();
                  }
                  // parseInto reads one entry and puts it into the map, so a key that appears
                  // twice keeps its last value.
                  TagsMapCodec.CODEC.parseInto(
                      tags_, input, extensionRegistry);
                  break;
                }
                case 26: {
                  if (!values_.isMutable()) {
                    values_ =
                        values_.mutableCopy();
                  }
                  ValuesMapCodec.CODEC.parseInto(
                      values_, input, extensionRegistry);
                  break;
                }
                case 34: {
                  if (!attrs_.isMutable()) {
                    attrs_ =
                        attrs_.mutableCopy();
                  }
                  AttrsMapCodec.CODEC.parseInto(
                      attrs_, input, extensionRegistry);
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception before it is wrapped.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            // An IOException is first turned into InvalidProtocolBufferException with the same message, so both failures end as
            // RuntimeException.
            throw new RuntimeException(
                new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
        // MERGE_FROM_STREAM has no return or break, so after reading, control falls through to
        // here and the merge call gets DEFAULT_INSTANCE back.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // Double-checked locking on the volatile PARSER creates one parser on first use, which
          // all threads share afterwards.
          if (PARSER == null) {    synchronized (MetricsData.class) {
              if (PARSER == null) {
                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              }
            }
          }
          return PARSER;
        }
      }
      // Any method value not handled by a case above ends here.
      throw new UnsupportedOperationException();
    }


    private static final MetricsData DEFAULT_INSTANCE = new MetricsData();
    static {
      // Frozen in the static block, so builders and parses only ever copy it, never change it.
      DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile Parser<MetricsData> PARSER;

    public static final class MetricsDataBuilder extends
        GeneratedMessageLite.Builder<
          MetricsData, MetricsDataBuilder> implements
        MetricsDataOrBuilder {
      private MetricsDataBuilder() {
        // The builder's instance starts as DEFAULT_INSTANCE itself; copyOnWrite replaces it before
        // any change.
        super(DEFAULT_INSTANCE);
      }


      public int getSamplesCount() {
        return ((MetricsData) instance).getSamplesCount();
      }

      public MetricsDataBuilder addSamples(ReportData value) {
        // copyOnWrite gives the builder its own copy first, so messages built earlier from it keep
        // their samples.
        copyOnWrite();
        ((MetricsData) instance).addSamples(value);
        return this;
      }

    }

  }

}
