package com.valdanor.pinduoduo.apm.common.proto;

import com.google.b.ag;
import com.google.b.l;
import com.google.b.m;
import com.google.b.n;
import com.google.b.s;
import com.google.b.t;
import com.google.b.v;
import com.google.b.x;
import com.valdanor.pinduoduo.apm.common.proto.ReportProto.ReportData;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Holds MetricsData, a message with four fields: repeated ReportData samples (1), and string-keyed
 * maps tags (2, to string), values (3, to float) and attrs (4, to string).
 */
public final class MetricsProto {

  public interface MetricsDataOrBuilder extends
      v {
  }

  public  static final class MetricsData extends
      l<
        MetricsData, MetricsData.MetricsDataBuilder> implements
      MetricsDataOrBuilder {
    private MetricsData() {
      samples_ = l();
    }
    private m.e<ReportData> samples_;

    public int getSamplesCount() {
      return samples_.size();
    }
    private void ensureSamplesMutable() {
      if (!samples_.a()) {
        samples_ = l.a(samples_);
       }
      }

    /**
     * null throws NullPointerException before samples_ is touched, so the list stays unchanged.
     */
    private void addSamples(ReportData value) {
      Objects.requireNonNull(value);
      ensureSamplesMutable();
      samples_.add(value);
    }
    private static final class TagsMapCodec {
      static final s<
          String, String> CODEC
          = s.a(
              ag.a_2.STRING,
              "",
              ag.a_2.STRING,
              "");
    }
    private t<
        String, String> tags_ =
            t.a();
    private t<String, String>
    getTagsMap() {
      return tags_;
    }
    private static final class ValuesMapCodec {
      static final s<
          String, Float> CODEC
          = s.a(
              ag.a_2.STRING,
              "",
              ag.a_2.FLOAT,
              Float.valueOf(0F));
    }
    private t<
        String, Float> values_ =
            t.a();
    private t<String, Float>
    getValuesMap() {
      return values_;
    }
    private static final class AttrsMapCodec {
      static final s<
          String, String> CODEC
          = s.a(
              ag.a_2.STRING,
              "",
              ag.a_2.STRING,
              "");
    }
    private t<
        String, String> attrs_ =
            t.a();
    private t<String, String>
    getAttrsMap() {
      return attrs_;
    }

    /**
     * Writes fields in number order 1 to 4, with each map entry as its own record. o() must count
     * exactly these fields.
     */
    @Override
    public void a(com.google.b.g output)
                        throws IOException {
      for (int i = 0; i < samples_.size(); i++) {
        output.a(1, samples_.get(i));
      }
      for (Map.Entry<String, String> entry :
          getTagsMap().entrySet()) {
        TagsMapCodec.CODEC.a(output, 2,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, Float> entry :
          getValuesMap().entrySet()) {
        ValuesMapCodec.CODEC.a(output, 3,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, String> entry :
          getAttrsMap().entrySet()) {
        AttrsMapCodec.CODEC.a(output, 4,
            entry.getKey(), entry.getValue());
      }
    }

    @Override
    public int o() {
      // -1 means not yet computed. Any other value is returned as is, and a freshly summed size is
      // stored in c for later calls.
      int size = this.c;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < samples_.size(); i++) {
        size += com.google.b.g
          .b(1, samples_.get(i));
      }
      for (Map.Entry<String, String> entry :
           getTagsMap().entrySet()) {
        size += TagsMapCodec.CODEC.a(2,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, Float> entry :
           getValuesMap().entrySet()) {
        size += ValuesMapCodec.CODEC.a(3,
            entry.getKey(), entry.getValue());
      }
      for (Map.Entry<String, String> entry :
           getAttrsMap().entrySet()) {
        size += AttrsMapCodec.CODEC.a(4,
            entry.getKey(), entry.getValue());
      }
      this.c = size;
      return size;
    }

    public static MetricsDataBuilder newBuilder() {
      return DEFAULT_INSTANCE.i();
    }

    @Override
    protected final Object a(
        l.i method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new MetricsData();
        }
        case IS_INITIALIZED: {
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          samples_.b();
          tags_.c();
          values_.c();
          attrs_.c();
          return null;
        }
        case NEW_BUILDER: {
          return new MetricsDataBuilder();
        }
        case VISIT: {
          l.j visitor =
              (l.j) arg0;
          MetricsData other = (MetricsData) arg1;
          // Each of the four fields is merged from other here. A new field also needs lines in
          // MAKE_IMMUTABLE, MERGE_FROM_STREAM, a() and o().
          samples_= visitor.a(samples_,
              other.samples_);
          tags_= visitor.a(
              tags_, other.getTagsMap());
          values_= visitor.a(
              values_, other.getValuesMap());
          attrs_= visitor.a(
              attrs_, other.getAttrsMap());
          l.h unused = l.h.a;
          return this;
      }
        // No return: once reading stops, control falls through and returns DEFAULT_INSTANCE.
        case MERGE_FROM_STREAM: {
          com.google.b.f input = (com.google.b.f) arg0;
          com.google.b.i extensionRegistry =
              (com.google.b.i) arg1;
          try {
            boolean done = false;
            // Tags: 10 = samples, 18 = tags, 26 = values, 34 = attrs.
            while (!done) {
              // A tag is field number × 8 + wire type 2 (length-delimited), e.g. 1 × 8 + 2 = 10
              // and 4 × 8 + 2 = 34.
              int tag = input.a();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  // Any other tag goes to input.b. A false result stops reading, as tag 0 does.
                  if (!input.b(tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  if (!samples_.a()) {
                    samples_ =
                        l.a(samples_);
                  }
                  samples_.add(
                      input.a(ReportData.parser(), extensionRegistry));
                  break;
                }
                case 18: {
                  // Each map entry arrives as its own tag-18 record. Values and attrs are read the
                  // same way.
                  if (!tags_.d()) {
                    tags_ =
                        tags_.b();
                  }
                  TagsMapCodec.CODEC.a(
                      tags_, input, extensionRegistry);
                  break;
                }
                case 26: {
                  if (!values_.d()) {
                    values_ =
                        values_.b();
                  }
                  ValuesMapCodec.CODEC.a(
                      values_, input, extensionRegistry);
                  break;
                }
                case 34: {
                  if (!attrs_.d()) {
                    attrs_ =
                        attrs_.b();
                  }
                  AttrsMapCodec.CODEC.a(
                      attrs_, input, extensionRegistry);
                  break;
                }
              }
            }
          } catch (n e) {
            throw new RuntimeException(e.a(this));
          } catch (IOException e) {
            // An IOException is first turned into n with the same message, so both failures end as
            // RuntimeException.
            throw new RuntimeException(
                new n(
                    e.getMessage()).a(this));
          }
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // PARSER is volatile, so the check, lock, check sequence creates one parser and other
          // threads see it fully built.
          if (PARSER == null) {    synchronized (MetricsData.class) {
              if (PARSER == null) {
                PARSER = new l.b_2<>(DEFAULT_INSTANCE);
              }
            }
          }
          return PARSER;
        }
      }
      throw new UnsupportedOperationException();
    }


    /**
     * Every builder and the parser are built from this shared instance.
     */
    private static final MetricsData DEFAULT_INSTANCE = new MetricsData();
    static {
      DEFAULT_INSTANCE.g();
    }

    private static volatile x<MetricsData> PARSER;

    public static final class MetricsDataBuilder extends
        l.a_2<
          MetricsData, MetricsDataBuilder> implements
        MetricsDataOrBuilder {
      private MetricsDataBuilder() {
        super(DEFAULT_INSTANCE);
      }


      public int getSamplesCount() {
        return ((MetricsData)a).getSamplesCount();
      }

      public MetricsDataBuilder addSamples(ReportData value) {
        b();
        ((MetricsData)a).addSamples(value);
        return this;
      }

    }

  }

}
