// FlatBuffers table, written by hand in the form flatc generates.
// table BatchRecord { events:[EventGroup]; records:[EventRecord]; reports:[ReportRecord]; batch_id:long; }
// root_type BatchRecord;

package com.ralsadex.statisticsdk.flatdata;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class BatchRecord extends Table {
  public static BatchRecord getRootAsBatchRecord(ByteBuffer _bb) { return getRootAsBatchRecord(_bb, new BatchRecord()); }
  /**
   * Sets the buffer to little-endian order, as FlatBuffers data is, which changes the caller's
   * buffer too. It then adds the root offset stored at the current position to that position to
   * find the table.
   */
  public static BatchRecord getRootAsBatchRecord(ByteBuffer _bb, BatchRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public BatchRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public EventGroup events(int j) { return events(new EventGroup(), j); }
  /**
   * A vtable offset of 0 means the field was not written, which gives null. Otherwise element j
   * sits 4 bytes per entry into the vector, and __indirect follows its relative offset to the
   * EventGroup. j is not range-checked here. Passing obj reuses that object instead of allocating
   * a new one.
   */
  public EventGroup events(EventGroup obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int eventsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public EventRecord records(int j) { return records(new EventRecord(), j); }
  public EventRecord records(EventRecord obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int recordsLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public ReportRecord reports(int j) { return reports(new ReportRecord(), j); }
  public ReportRecord reports(ReportRecord obj, int j) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int reportsLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  /**
   * An absent batch id reads as 0, the same default that is used when writing.
   */
  public long batchId() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  /** events(j), throwing on an index past the sessions held. */
  public EventGroup getEvents(int j) {
    if (j >= eventsLength()) throw new IndexOutOfBoundsException("events " + j + " of " + eventsLength());
    return events(j);
  }

  /**
   * 4 is the field count. Vectors and child tables must all be built before this call, because the
   * builder cannot nest tables.
   */
  public static void startBatchRecord(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addEvents(FlatBufferBuilder builder, int eventsOffset) { builder.addOffset(0, eventsOffset, 0); }
  /**
   * Elements are added last to first because the builder writes back to front, so data[0] ends up
   * as index 0. For {a, b, c} it adds c, b, a.
   */
  public static int createEventsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addRecords(FlatBufferBuilder builder, int recordsOffset) { builder.addOffset(1, recordsOffset, 0); }
  public static int createRecordsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addReports(FlatBufferBuilder builder, int reportsOffset) { builder.addOffset(2, reportsOffset, 0); }
  public static int createReportsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * The builder skips a value equal to the default unless forceDefaults is set, so a batch id of 0
   * is not stored but still reads back as 0.
   */
  public static void addBatchId(FlatBufferBuilder builder, long batchId) { builder.addLong(3, batchId, 0L); }
  public static int endBatchRecord(FlatBufferBuilder builder) {
    // The caller must finish the buffer with this offset before getRootAsBatchRecord can read it.
    int o = builder.endTable();
    return o;
  }
}
