// FlatBuffers table, written by hand in the form flatc generates.
// table EventGroup { start_time:long; end_time:long; items:[KeyValueRecord]; }   (a session and its pages)

package com.ralsadex.statisticsdk.flatdata;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class EventGroup extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public EventGroup __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Field slots map to vtable offsets 4 + 2 × slot: start time is slot 0 at 4, end time is slot 1
   * at 6, and items is slot 2 at 8. A time that was not written reads as 0.
   */
  public long startTime() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public KeyValueRecord items(int j) { return items(new KeyValueRecord(), j); }
  /**
   * Items are read like the BatchRecord vectors: 4-byte offsets per element, no range check on j,
   * and null when the vector is absent.
   */
  public KeyValueRecord items(KeyValueRecord obj, int j) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int itemsLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }

  /** Name of the session's first page (the group itself has no name); null when it has none. */
  public String getName() { return itemsLength() > 0 ? items(0).name() : null; }

  public static int createEventGroup(FlatBufferBuilder builder,
      long startTime,
      long endTime,
      int itemsOffset) {
    // The two 8-byte times are added before the 4-byte items offset, as flatc does, so the table
    // needs less alignment padding. The items vector must already exist.
    builder.startTable(3);
    EventGroup.addEndTime(builder, endTime);
    EventGroup.addStartTime(builder, startTime);
    EventGroup.addItems(builder, itemsOffset);
    return EventGroup.endEventGroup(builder);
  }

  public static void addStartTime(FlatBufferBuilder builder, long startTime) { builder.addLong(0, startTime, 0L); }
  public static void addEndTime(FlatBufferBuilder builder, long endTime) { builder.addLong(1, endTime, 0L); }
  public static void addItems(FlatBufferBuilder builder, int itemsOffset) { builder.addOffset(2, itemsOffset, 0); }
  /**
   * Must be built before createEventGroup; the elements are added in reverse so that data[0]
   * becomes item 0.
   */
  public static int createItemsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endEventGroup(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
