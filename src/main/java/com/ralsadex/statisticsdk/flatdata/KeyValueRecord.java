// FlatBuffers table, written by hand in the form flatc generates.
// table KeyValueRecord { name:string; start_time:long; end_time:long; }

package com.ralsadex.statisticsdk.flatdata;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class KeyValueRecord extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public KeyValueRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Name is slot 0 at vtable offset 4, start time is slot 1 at 6, and end time is slot 2 at 8.
   * Fields that were not written read as null or 0.
   */
  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public long startTime() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createKeyValueRecord(FlatBufferBuilder builder,
      int nameOffset,
      long startTime,
      long endTime) {
    // Name is added last even though it has the lowest slot, because slots come from the index
    // passed to each add call. Writing the 8-byte times first keeps alignment padding down. The
    // name string must be created before this call.
    builder.startTable(3);
    KeyValueRecord.addEndTime(builder, endTime);
    KeyValueRecord.addStartTime(builder, startTime);
    KeyValueRecord.addName(builder, nameOffset);
    return KeyValueRecord.endKeyValueRecord(builder);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(0, nameOffset, 0); }
  public static void addStartTime(FlatBufferBuilder builder, long startTime) { builder.addLong(1, startTime, 0L); }
  public static void addEndTime(FlatBufferBuilder builder, long endTime) { builder.addLong(2, endTime, 0L); }
  public static int endKeyValueRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
