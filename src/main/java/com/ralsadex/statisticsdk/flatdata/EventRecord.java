// FlatBuffers table, written by hand in the form flatc generates.
// table EventRecord { time:long; value:long; name:string; labels:string; type:short; }

package com.ralsadex.statisticsdk.flatdata;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class EventRecord extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public EventRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Each getter falls back to the schema default when its slot is absent: 0 for time, value and
   * type, and null for name and labels.
   */
  public long time() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long value() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String name() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String labels() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public short type() { int o = __offset(12); return o != 0 ? bb.getShort(o + bb_pos) : 0; }

  public static int createEventRecord(FlatBufferBuilder builder,
      long time,
      long value,
      int nameOffset,
      int labelsOffset,
      short type) {
    // Adds the longs first, then the two string offsets, then the short, largest to smallest. The
    // add order doesn't change the slots, which come from the first argument of each add call. The
    // name and labels strings must be created before startTable.
    builder.startTable(5);
    EventRecord.addValue(builder, value);
    EventRecord.addTime(builder, time);
    EventRecord.addLabels(builder, labelsOffset);
    EventRecord.addName(builder, nameOffset);
    EventRecord.addType(builder, type);
    return EventRecord.endEventRecord(builder);
  }

  public static void addTime(FlatBufferBuilder builder, long time) { builder.addLong(0, time, 0L); }
  public static void addValue(FlatBufferBuilder builder, long value) { builder.addLong(1, value, 0L); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(2, nameOffset, 0); }
  public static void addLabels(FlatBufferBuilder builder, int labelsOffset) { builder.addOffset(3, labelsOffset, 0); }
  /**
   * A type of 0 equals the default and is not written, yet it reads back as 0.
   */
  public static void addType(FlatBufferBuilder builder, short type) { builder.addShort(4, type, 0); }
  public static int endEventRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
