// FlatBuffers table, written by hand in the form flatc generates.
// table HistoryEvent { time:long; type:short; count:int; name:string; labels:string; }

package com.ralsadex.statisticsdk.flatdata.history;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class HistoryEvent extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public HistoryEvent __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slots 0 to 4 sit at vtable offsets 4 to 12. When a field was not written, time, type and count
   * read as 0 and the strings as null.
   */
  public long time() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public short type() { int o = __offset(6); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public int count() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String name() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String labels() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

  /** The event's name, which identifies the entry. */
  public String getName() { return name(); }

  public static int createHistoryEvent(FlatBufferBuilder builder,
      long time,
      short type,
      int count,
      int nameOffset,
      int labelsOffset) {
    // Fields are added by size: the 8-byte time, then the 4-byte labels and name offsets and the
    // count, then the 2-byte type. The name and labels strings must already be built, because no
    // table may be open while they are created.
    builder.startTable(5);
    HistoryEvent.addTime(builder, time);
    HistoryEvent.addLabels(builder, labelsOffset);
    HistoryEvent.addName(builder, nameOffset);
    HistoryEvent.addCount(builder, count);
    HistoryEvent.addType(builder, type);
    return HistoryEvent.endHistoryEvent(builder);
  }

  public static void addTime(FlatBufferBuilder builder, long time) { builder.addLong(0, time, 0L); }
  public static void addType(FlatBufferBuilder builder, short type) { builder.addShort(1, type, 0); }
  /**
   * A count of 0 matches the default and is skipped by the builder unless forceDefaults is on, yet
   * it reads back as 0.
   */
  public static void addCount(FlatBufferBuilder builder, int count) { builder.addInt(2, count, 0); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(3, nameOffset, 0); }
  public static void addLabels(FlatBufferBuilder builder, int labelsOffset) { builder.addOffset(4, labelsOffset, 0); }
  public static int endHistoryEvent(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
