package com.ralsalia.soundrecorder.helper;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;

public class ExtraDataHelper {

    private static final String TAG = ExtraDataHelper.class.getName();

    /**
     * Defines data file layout
     * data magic head: byte
     * data size: int
     * data: byte[size]
     * checksum: int
     * data magic tail: byte
     * From the end of the file backwards.
     */
    private static class ExtraDataFile implements AutoCloseable {
        private static final byte VAL_MAGIC_HEAD = (byte) 0xfa;
        private static final byte VAL_MAGIC_TAIL = (byte) 0xaf;

        /**
         * Trailer overhead is 1 + 4 + 4 + 1 = 10 bytes plus the data length, so a 20-byte payload
         * adds 30 bytes.
         */
        private static int SIZE_MAGIC_HEAD = 1;
        private static int SIZE_DATA_SIZE = Integer.BYTES;
        private static int SIZE_CHECKSUM = Integer.BYTES;
        private static int SIZE_MAGIC_TAIL = 1;

        private RandomAccessFile mFile;
        private boolean mHasExtraData = false;

        // defines data field position
        private long mFileLength;
        private long mPosMagicHead;
        private long mPosDataSize;
        private long mPosData;
        private long mPosChecksum;
        private long mPosMagicTail;
        private byte[] mData;

        public ExtraDataFile(File file) {
            try {
                mFile = new RandomAccessFile(file, "rw");
            } catch (FileNotFoundException e) {
                throw new InvalidParameterException("invalid file for permission: " + file.getAbsolutePath());
            }
        }

        public ExtraDataFile(RandomAccessFile file) {
            mFile = file;
        }

        public ExtraDataFile(String path) {
            try {
                mFile = new RandomAccessFile(path, "rw");
            } catch (FileNotFoundException e) {
                throw new InvalidParameterException("invalid file path for permission: " + path);
            }
        }

        /**
         * Load extra data from file.
         * return true if has any.
         * return false if no extra data.
         */
        private boolean load() {
            boolean result = false;
            mHasExtraData = false;
            try {
                mFileLength = mFile.length();
                // A file shorter than the trailer makes the seek or read fail; the IOException is
                // caught and load returns false.
                mPosMagicHead = mFileLength - SIZE_MAGIC_HEAD;
                mFile.seek(mPosMagicHead);
                byte magicHead = mFile.readByte();

                if (VAL_MAGIC_HEAD == magicHead) {

                    mPosDataSize = mPosMagicHead - SIZE_DATA_SIZE;
                    mFile.seek(mPosDataSize);
                    int dataSize = mFile.readInt();

                    // This rejects negative sizes and sizes larger than the file minus the 10-byte
                    // overhead, so audio bytes that merely look like a head are no trailer.
                    if (dataSize >= 0 && dataSize <= mFileLength - SIZE_MAGIC_HEAD - SIZE_DATA_SIZE - SIZE_CHECKSUM -SIZE_MAGIC_TAIL) {
                        mData = new byte[dataSize];

                        // The tail magic sits below the checksum, so for a 20-byte payload in a
                        // 100-byte file it is at offset 70.
                        mPosMagicTail = mPosDataSize - mData.length - SIZE_CHECKSUM - SIZE_MAGIC_TAIL;
                        mFile.seek(mPosMagicTail);
                        byte magicTail = mFile.readByte();

                        if (VAL_MAGIC_TAIL == magicTail) {
                            mPosData = mPosDataSize - mData.length;
                            mFile.seek(mPosData);
                            mFile.read(mData);

                            mPosChecksum = mPosData - SIZE_CHECKSUM;
                            mFile.seek(mPosChecksum);
                            int checksum = mFile.readInt();

                            // The checksum is a plain signed byte sum with int overflow, so it
                            // catches only some corruption.
                            if (checksum == checksum(mData)) {
                                mHasExtraData = true;
                                // load success.
                                result  = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "ExtraDataFile.load()# load failed.", e);
            }
            return result;
        }

        /**
         * Save extra data to file.
         * return true if successful.
         * return false if failed.
         */
        private boolean save() {
            // When a trailer was loaded, the new trailer starts where the old tail magic was,
            // replacing it. Otherwise the new trailer is appended after the whole current file.
            try {
                // update fields
                mFileLength = mHasExtraData
                        ? mPosMagicTail + extraLength() // override current data
                        : mFile.length() + extraLength(); // append as new data

                mPosMagicHead = mFileLength  - SIZE_MAGIC_HEAD;
                mPosDataSize = mPosMagicHead - SIZE_DATA_SIZE;
                mPosData = mPosDataSize - mData.length;
                mPosChecksum = mPosData - SIZE_CHECKSUM;
                mPosMagicTail = mPosChecksum - SIZE_MAGIC_TAIL;
                mHasExtraData = true;

                // implement save
                mFile.setLength(mFileLength);
                mFile.seek(mPosMagicHead);
                mFile.writeByte(VAL_MAGIC_HEAD);
                mFile.seek(mPosDataSize);
                mFile.writeInt(mData.length);
                mFile.seek(mPosData);
                mFile.write(mData);
                mFile.seek(mPosChecksum);
                mFile.writeInt(checksum(mData));
                mFile.seek(mPosMagicTail);
                mFile.writeByte(VAL_MAGIC_TAIL);

                return true;
            } catch (IOException e) {
                Log.e(TAG, "ExtraDataFile.save()# save failed.", e);
            }

            return false;
        }

        private long extraLength() {
            return  SIZE_MAGIC_HEAD +
                    SIZE_DATA_SIZE +
                    mData.length +
                    SIZE_CHECKSUM +
                    SIZE_MAGIC_TAIL;
        }

        /**
         * Bytes are summed as signed values, so 0xff counts as -1; an empty array gives 0.
         */
        private static int checksum(byte[] data) {
            int sum = 0;
            for (byte d: data) {
                sum += d;
            }
            return sum;
        }

        @Override
        public void close() throws Exception {
            if (mFile != null) {
                mFile.close();
            }
        }
    }

    /**
     * Read extra data from file.
     * @return data if read success; or else return null.
     */
    public static byte[] read(String filepath) {
        try (ExtraDataFile file = new ExtraDataFile(new RandomAccessFile(filepath, "r"))) {
            if (file.load()) {
                return file.mData;
            }
        } catch (Exception e) {
            Log.e(TAG, "read failed.", e);
        }
        return null;
    }

    /**
     * Write extra data to file.
     * Also can be used to update current data.
     *
     * @param data is the extra data to write.
     * @return true if success; or else, return false.
     */
    public static boolean write(String filepath, byte[] data) {
        try (ExtraDataFile file = new ExtraDataFile(filepath)) {
            // load() must run first so that save() knows whether to overwrite an existing trailer
            // or append a new one; its result is ignored on purpose.
            file.load();
            file.mData = data;
            return file.save();
        } catch (Exception e) {
            Log.e(TAG, "write failed.", e);
        }
        return false;
    }

    /**
     * Read extra data from file.
     * @return data if read success; or else return null.
     */
    public static byte[] read(File filepath) {
        try (ExtraDataFile file = new ExtraDataFile(new RandomAccessFile(filepath, "r"))) {
            if (file.load()) {
                return file.mData;
            }
        } catch (Exception e) {
            Log.e(TAG, "read failed.", e);
        }
        return null;
    }

    /**
     * Write extra data to file.
     * Also can be used to update current data.
     *
     * @param data is the extra data to write.
     * @return true if success; or else, return false.
     */
    public static boolean write(File filepath, byte[] data) {
        try (ExtraDataFile file = new ExtraDataFile(filepath)) {
            file.load();
            file.mData = data;
            return file.save();
        } catch (Exception e) {
            Log.e(TAG, "write failed.", e);
        }
        return false;
    }

    /**
     * Read string from file.
     *
     * @return null if failed; or else, return raw string.
     */
    public static String readString(String filepath) {
        byte[] data = read(filepath);
        return data == null ? null : new String(data);
    }

    /**
     * Write string to file.
     *
     * @return true if success; or else, return false.
     */
    public static boolean writeString(String filepath, String data) {
        // The platform default charset is used here, and readString decodes with the same one.
        return write(filepath, data.getBytes());
    }

    /**
     * Read string from file.
     *
     * @return null if failed; or else, return raw string.
     */
    public static String readString(File filepath) {
        byte[] data = read(filepath);
        return data == null ? null : new String(data);
    }

    /**
     * Write string to file.
     *
     * @return true if success; or else, return false.
     */
    public static boolean writeString(File filepath, String data) {
        return write(filepath, data.getBytes());
    }

    /**
     * Read JSONArray from file.
     *
     * @param filepath if extra data is JSON string.
     * @return null if failed in read data; or else, return JSONArray.
     */
    public static JSONArray readJSONArray(String filepath) {
        JSONArray array = null;
        String data = readString(filepath);
        if (data != null) {
            try {
                array = new JSONArray(data);
            } catch (JSONException e) {
                Log.e(TAG, "Invalid format of data", e);
            }
        }
        return array;
    }

    /**
     * Write JSONArray to file
     *
     * @param filepath 文件地址
     * @param data 写入的JSONArray
     * @return true if success; or else, return false.
     */
    public static boolean writeJSONArray(String filepath, JSONArray data) {
        // A null data argument throws before any file access; the exception is not caught.
        return writeString(filepath, data.toString());
    }

    /**
     * Read JSONArray from file.
     *
     * @param filepath if extra data is JSON string.
     * @return null if failed in read data; or else, return JSONArray.
     */
    public static JSONArray readJSONArray(File filepath) {
        JSONArray array = null;
        String data = readString(filepath);
        if (data != null) {
            try {
                array = new JSONArray(data);
            } catch (JSONException e) {
                Log.e(TAG, "Invalid format of data", e);
            }
        }
        return array;
    }

    /**
     * Write JSONArray to file
     *
     * @param filepath 文件地址
     * @param data 写入的JSONArray
     * @return true if success; or else, return false.
     */
    public static boolean writeJSONArray(File filepath, JSONArray data) {
        return writeString(filepath, data.toString());
    }

}
