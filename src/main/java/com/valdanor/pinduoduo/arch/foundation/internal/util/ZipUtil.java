package com.valdanor.pinduoduo.arch.foundation.internal.util;

import android.util.Pair;
import android.util.SparseArray;

import okio.Buffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the tail of a ZIP to find the End of Central Directory record, then the APK Signing Block
 * that must sit just before the central directory, and collects its ID-value pairs.
 */
public class ZipUtil {

    /**
     * Minimum size of an APK Signing Block (without any ID-value pairs).
     */
    private static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    /** APK Signing Block Magic */
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L;  // "Block 42"
    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L;  // "APK Sig "

    // v2签名块id
    private static final int APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 0x7109871a;



    private static final int UINT16_MAX_VALUE = 0xffff;

    private static final int ZIP_EOCD_REC_MIN_SIZE = 22;
    private static final int ZIP_EOCD_REC_SIG = 0x06054b50;
    private static final int ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET = 12;
    private static final int ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET = 16;
    private static final int ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET = 20;

    /**
     * Finds the ZIP End of Central Directory (EoCD) record in the provided buffer, which holds
     * the tail of the file. Returns the position just past the record together with a comment
     * size value, or {@code null} if no record is found.
     */
    private static Pair<Integer, Integer> findCommentOffsetAndSize(
            ByteBuffer apkContents) {
        // Uses capacity, not limit, so the whole buffer is searched regardless of its position.
        int apkSize = apkContents.capacity();
        if (apkSize < ZIP_EOCD_REC_MIN_SIZE) {
            return null;
        }

        // ZIP End of Central Directory (EoCD)
        // Offset Bytes Description
        // 0         4 End of central directory signature = 0x06054b50
        // 4         2 Number of this disk
        // 6         2 Disk where central directory starts
        // 8         2 Number of central directory records on this disk
        // 10        2 Total number of central directory records
        // 12        4 Size of central directory (bytes)
        // 16        4 Offset of start of central directory, relative to start of
        //   archive
        // 20        2 Comment length (n)
        // 22        n Comment
        // For a zip with no archive comment, the
        // end-of-central-directory record will be 22 bytes long, so
        // we expect to find the EOCD marker 22 bytes from the end.

        int maxCommentSize = Math.min(apkSize - ZIP_EOCD_REC_MIN_SIZE, UINT16_MAX_VALUE);
        // The comment length field is 16 bits, so a comment is at most 65535 bytes. For example, a
        // 100-byte buffer allows at most 78.
        int eocdWithEmptyCommentStartPosition = apkSize - ZIP_EOCD_REC_MIN_SIZE;

        // The last two bytes of the buffer are taken as the comment length.
        int actualCommentSize = getUnsignedInt16(apkContents, eocdWithEmptyCommentStartPosition + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET);
        // Fast path: trust the trailing length field, then confirm there is a signature at the
        // start it implies and that the record there gives the same length.
        if ((actualCommentSize > 0) && (actualCommentSize <= maxCommentSize)) {
            // The archive has a non-empty comment.
            int eocdStartPosAssumingNonEmptyComment = eocdWithEmptyCommentStartPosition - actualCommentSize;
            if ((eocdStartPosAssumingNonEmptyComment >= 0) && (apkContents.getInt(eocdStartPosAssumingNonEmptyComment) == ZIP_EOCD_REC_SIG)) {
                int actualCommentSizeAssumingNonEmptyComment =
                        getUnsignedInt16(
                                apkContents,
                                eocdStartPosAssumingNonEmptyComment + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET);
                if (actualCommentSizeAssumingNonEmptyComment == actualCommentSize) {
                    // The nominal comment size matches the expectation given how the EoCD record
                    // was located.
                    Integer eocdSize = eocdStartPosAssumingNonEmptyComment + ZIP_EOCD_REC_MIN_SIZE;
                    Integer commentSize = actualCommentSize - 2;
                    return Pair.create(eocdSize, commentSize);
                }
            }
        }

        // Scan backwards for a record whose comment length matches its distance from the end.
        for (int expectedCommentSize = 0; expectedCommentSize <= maxCommentSize; expectedCommentSize++) {
            int eocdStartPos = eocdWithEmptyCommentStartPosition - expectedCommentSize;
            if (apkContents.getInt(eocdStartPos) == ZIP_EOCD_REC_SIG) {
                int recordCommentSize = getUnsignedInt16(apkContents, eocdStartPos + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET);
                if (recordCommentSize == expectedCommentSize) {
                    return Pair.create(eocdStartPos + ZIP_EOCD_REC_MIN_SIZE, recordCommentSize);
                }
            }
        }
        return null;
    }


    // 获取两个字节表示的uint16，int为32位，其中32-16为0扩展为全零, 然后按位取即可
    private static int getUnsignedInt16(ByteBuffer buffer, int offset) {
        // Masking undoes sign extension, so bytes FF FF read as -1 become 65535.
        return buffer.getShort(offset) & 0xffff;
    }

    private static long getUnsignedInt(ByteBuffer buffer, int offset) {
        // Same for 32 bits: -1 becomes 4294967295.
        return buffer.getInt(offset) & 0xffffffffL;
    }


    /**
     * Throws IOException if no record, no signing block, or inconsistent sizes are found. Keys are
     * entry IDs. The file is closed on every path.
     */
    public static SparseArray<Buffer> findCustomIdsInSignatureV2(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            Pair<Integer, ByteBuffer> pair = findEocdAndOffset(file);
            // getCentralDirOffset reads its fields relative to this position.
            pair.second.position(pair.first);

            // The buffer holds the last capacity bytes of the file. For example, a 100000-byte
            // file with a 65557-byte buffer and the record at 65535 gives file offset 99978.
            long centralDirOffsetInFile = getCentralDirOffset(pair.second, (int)(pair.first + (file.length() - pair.second.capacity())));

            final int APK_SIG_BLOCK_MAGIC_LO_OFFSET = 8;
            final int APK_SIG_BLOCK_MAGIC_HI_OFFSET = 16;


            // The smallest block is the 8-byte header size, the 8-byte footer size and the 16-byte
            // magic, 32 bytes in all.
            if (centralDirOffsetInFile < APK_SIG_BLOCK_MIN_SIZE) {
                throw new IOException(
                        "APK too small for APK Signing Block. ZIP Central Directory offset: "
                                + centralDirOffsetInFile);
            }
            // Read and compare size fields
            ByteBuffer footer = ByteBuffer.allocate(24);  // size (8 bytes) + magic (16 bytes)
            footer.order(ByteOrder.LITTLE_ENDIAN);
            // The footer is the 24 bytes just before the central directory. The magic is at bytes
            // 8 to 23, both halves read little-endian.
            file.seek(centralDirOffsetInFile - footer.capacity());
            file.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
            if ((footer.getLong(APK_SIG_BLOCK_MAGIC_LO_OFFSET) != APK_SIG_BLOCK_MAGIC_LO)
                    || (footer.getLong(APK_SIG_BLOCK_MAGIC_HI_OFFSET) != APK_SIG_BLOCK_MAGIC_HI)) {
                throw new IOException("No APK Signing Block before ZIP Central Directory");
            }
            // Check how much of the ZIP contents need to be read, if any
            long apkSigBlock2ndSeqSectionSizeBytes = footer.getLong(0);
            // The size field excludes the leading 8-byte size field but must cover at least the
            // 24-byte footer. The upper bound keeps size + 8 within an int.
            if ((apkSigBlock2ndSeqSectionSizeBytes < footer.capacity()) || (apkSigBlock2ndSeqSectionSizeBytes > Integer.MAX_VALUE - 8)) {
                throw new IOException(
                        "APK Signing Block size out of range: " + apkSigBlock2ndSeqSectionSizeBytes);
            }
            // For example, a footer size of 4088 gives 4096 bytes read, ending at the central
            // directory.
            int totalSize = (int) (apkSigBlock2ndSeqSectionSizeBytes + 8);
            final long apkSigBlockOffset = centralDirOffsetInFile - totalSize;
            if (apkSigBlockOffset < 0) {
                throw new IOException(
                        "APK Signing Block offset out of range: " + apkSigBlockOffset);
            }
            ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize);
            apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);
            file.seek(apkSigBlockOffset);
            file.readFully(apkSigBlock.array(), apkSigBlock.arrayOffset(), apkSigBlock.capacity());
            // Reading the header size also advances the position past it, so the pair loop starts
            // at the first entry.
            long apkSigBlock2ndSeqSectionSizeBytes2 = apkSigBlock.getLong();
            if (apkSigBlock2ndSeqSectionSizeBytes2 != apkSigBlock2ndSeqSectionSizeBytes) {
                throw new IOException(
                        "APK Signing Block sizes in header and footer do not match: "
                                + apkSigBlock2ndSeqSectionSizeBytes2 + " vs " + apkSigBlock2ndSeqSectionSizeBytes);
            }

            // Dropping the footer leaves only the ID-value pairs to iterate.
            apkSigBlock.limit(apkSigBlock.limit() - footer.capacity());

            SparseArray<Buffer> data = new SparseArray<>();
            int entryCount = 0;
            while (apkSigBlock.hasRemaining()) {
                entryCount++;
                if (apkSigBlock.remaining() < 8) {
                    throw new IOException(
                            "Insufficient data to read size of APK Signing Block entry #" + entryCount);
                }
                long lenLong = apkSigBlock.getLong();
                // Each length covers the 4-byte ID plus the value, so it is at least 4.
                if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
                    throw new IOException(
                            "APK Signing Block entry #" + entryCount
                                    + " size out of range: " + lenLong);
                }
                int len = (int) lenLong;
                // Taken before the ID is read, so the jump below always lands just past this
                // entry's value.
                int nextEntryPos = apkSigBlock.position() + len;
                if (len > apkSigBlock.remaining()) {
                    throw new IOException(
                            "APK Signing Block entry #" + entryCount
                                    + " size out of range: " + len
                                    + ", available: " + apkSigBlock.remaining());
                }
                int id = apkSigBlock.getInt();
                // The v2 signature entry is skipped. A later entry with the same ID replaces an
                // earlier one.
                if (id != APK_SIGNATURE_SCHEME_V2_BLOCK_ID) {
                    Buffer entry = new Buffer();
                    // The value starts right after the ID and is len - 4 bytes long. The backing
                    // array starts at offset 0 because the buffer was allocated, not wrapped.
                    entry.write(apkSigBlock.array(), apkSigBlock.position(), len - 4);
                    data.put(id, entry);
                }
                apkSigBlock.position(nextEntryPos);
            }

            return data;
        } finally {
            file.close();
        }
    }


    /**
     * Finds the ZIP End of Central Directory record and returns its offset within the returned
     * buffer, which holds the tail of the file.
     */
    private static Pair<Integer, ByteBuffer> findEocdAndOffset(RandomAccessFile file) throws IOException {
        long fileSize = file.length();
        if (fileSize < ZIP_EOCD_REC_MIN_SIZE) {
            throw new IOException("File is too short: " + fileSize);
        }

        // Reads up to a maximal comment plus the fixed record. For example, a 1000-byte file gives
        // min(65535, 978) + 22 = 1000, the whole file.
        ByteBuffer data = ByteBuffer.allocate((int) Math.min(UINT16_MAX_VALUE, fileSize - ZIP_EOCD_REC_MIN_SIZE) + ZIP_EOCD_REC_MIN_SIZE);
        data.order(ByteOrder.LITTLE_ENDIAN);
        file.seek(fileSize - data.capacity());
        file.readFully(data.array());

        Pair<Integer, Integer> integerIntegerPair = findCommentOffsetAndSize(data);
        if (integerIntegerPair == null) {
            throw new IOException("ZIP End of Central Directory record not found");
        }
        // Moves from the position just past the record back to its start.
        return Pair.create(integerIntegerPair.first - ZIP_EOCD_REC_MIN_SIZE, data);
    }


    private static long getCentralDirOffset(ByteBuffer apkContents,
                                           int zipEndOfCentralDirectoryOffset) throws IOException {

        // ZIP End of Central Directory (EoCD)
        // Offset Bytes Description
        // 0         4 End of central directory signature = 0x06054b50
        // 4         2 Number of this disk
        // 6         2 Disk where central directory starts
        // 8         2 Number of central directory records on this disk
        // 10        2 Total number of central directory records
        // 12        4 Size of central directory (bytes)
        // 16        4 Offset of start of central directory, relative to start of
        //   archive
        // 20        2 Comment length (n)
        // 22        n Comment

        long centralDirOffset = getUnsignedInt(apkContents, apkContents.position() + ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET);
        // Both values are file offsets, so the central directory must start no later than the
        // record.
        if (centralDirOffset > zipEndOfCentralDirectoryOffset) {
            throw new IOException(
                    "ZIP Central Directory offset out of range: " + centralDirOffset
                            + ". ZIP End of Central Directory offset: " + zipEndOfCentralDirectoryOffset);
        }
        long centralDirSize =  getUnsignedInt(apkContents, apkContents.position() + ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET);
        // The central directory must end exactly where the record begins. The signing block lookup
        // depends on that layout.
        if (centralDirOffset + centralDirSize != zipEndOfCentralDirectoryOffset) {
            throw new IOException(
                    "ZIP Central Directory is not immediately followed by End of Central"
                            + " Directory");
        }

        return centralDirOffset;

    }



}
