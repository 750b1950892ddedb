// FlatBuffers table, written by hand in the form flatc generates.
// table HistoryReport { events:[HistoryEvent]; }
// root_type HistoryReport;

package com.ralsadex.statisticsdk.flatdata.history;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class HistoryReport extends Table {
  public static HistoryReport getRootAsHistoryReport(ByteBuffer _bb) { return getRootAsHistoryReport(_bb, new HistoryReport()); }
  /**
   * Reads the 32-bit root offset stored at the buffer's current position and adds that position to
   * find the table. Little-endian order is set first because FlatBuffers data is little-endian.
   */
  public static HistoryReport getRootAsHistoryReport(ByteBuffer _bb, HistoryReport obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public HistoryReport __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public HistoryEvent events(int j) { return events(new HistoryEvent(), j); }
  /**
   * Field slot 4 is the first field, events. A result of 0 means the field was never written,
   * which gives null. Each element is a 4-byte offset that __indirect follows to the event table.
   */
  public HistoryEvent events(HistoryEvent obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * An absent events field counts as an empty vector, length 0.
   */
  public int eventsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  /** events(j), throwing on an index past the events held. */
  public HistoryEvent getItem(int j) {
    // Any j at or past the length throws, so with no events every j >= 0 throws.
    if (j >= eventsLength()) throw new IndexOutOfBoundsException("events " + j + " of " + eventsLength());
    return events(j);
  }

  /**
   * One field slot, for events.
   */
  public static void startHistoryReport(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * Slot 0 with default 0, so an offset of 0 is left out of the table.
   */
  public static void addEvents(FlatBufferBuilder builder, int eventsOffset) { builder.addOffset(0, eventsOffset, 0); }
  /**
   * Elements are added from last to first because the builder fills from the back; data[0] ends up
   * as element 0.
   */
  public static int createEventsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
}
