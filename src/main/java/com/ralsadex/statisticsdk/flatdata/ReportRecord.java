// FlatBuffers table, written by hand in the form flatc generates.
// table ReportRecord { time:long; version_code:short; version_name:string; message:string; cause:string; }

package com.ralsadex.statisticsdk.flatdata;

import java.nio.*;
import com.google.flatbuffers.*;

@SuppressWarnings("unused")
public final class ReportRecord extends Table {
  public static ReportRecord getRootAsReportRecord(ByteBuffer _bb) { return getRootAsReportRecord(_bb, new ReportRecord()); }
  /**
   * A report can also be the root of its own buffer. Reading one sets little-endian order and
   * follows the root offset at the buffer's position, as BatchRecord does.
   */
  public static ReportRecord getRootAsReportRecord(ByteBuffer _bb, ReportRecord obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ReportRecord __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public long time() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * The version code is stored as a 2-byte short and reads as 0 when absent.
   */
  public short versionCode() { int o = __offset(6); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public String versionName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String message() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Each of the three strings reads as null when its slot was not written.
   */
  public String cause() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

  /** The message slot. */
  public String getMessage() { return message(); }

  public static int createReportRecord(FlatBufferBuilder builder,
      long time,
      short versionCode,
      int versionNameOffset,
      int messageOffset,
      int causeOffset) {
    // Adds the 8-byte time first, then the three 4-byte string offsets, then the 2-byte version
    // code, so larger fields come first. The strings must be created with the builder before
    // startTable, since no table can be open while they are written.
    builder.startTable(5);
    ReportRecord.addTime(builder, time);
    ReportRecord.addCause(builder, causeOffset);
    ReportRecord.addMessage(builder, messageOffset);
    ReportRecord.addVersionName(builder, versionNameOffset);
    ReportRecord.addVersionCode(builder, versionCode);
    return ReportRecord.endReportRecord(builder);
  }

  public static void addTime(FlatBufferBuilder builder, long time) { builder.addLong(0, time, 0L); }
  public static void addVersionCode(FlatBufferBuilder builder, short versionCode) { builder.addShort(1, versionCode, 0); }
  public static void addVersionName(FlatBufferBuilder builder, int versionNameOffset) { builder.addOffset(2, versionNameOffset, 0); }
  /**
   * Message is slot 3, so it sits at vtable offset 4 + 2 × 3 = 10, which is where message() reads
   * it.
   */
  public static void addMessage(FlatBufferBuilder builder, int messageOffset) { builder.addOffset(3, messageOffset, 0); }
  public static void addCause(FlatBufferBuilder builder, int causeOffset) { builder.addOffset(4, causeOffset, 0); }
  public static int endReportRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
