package com.welsaza.aac;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Presents an ADTS AAC stream as an MP4 stream. Every AAC frame is padded with fill data to a fixed sample size.
 */
public final class AAC2Mp4InputStream extends InputStream {

    /**
     * Mark limit for the frame look-ahead in findFirstAdtsHeader, and the buffer size when the
     * source cannot mark.
     */
    private static final int MAX_BUF_SIZE_for_ADTS_FINDER = 8 * 1024;
    // every sample is padded to this size, room for the largest stereo frame plus 7 fill bytes
    private static final int MAX_SAMPLE_SIZE              = 2 * 1024;


    /**
     * Always mark-capable; null after close().
     */
    private DataInputStream aacInput;

    /**
     * Built lazily on the first read(), so the constructor reads nothing from the source.
     */
    private byte[]     mp4Header;
    private int        mp4HeaderOffset;


    private final byte[] sampleBuf;  // current padded sample
    private int          sampleBufOffset; // read position in sampleBuf


    /**
     * Used only in log output.
     */
    private int frameCount, bigFrameCount;


    public AAC2Mp4InputStream(final InputStream src) {
        if (Logger.doLog) Logger.debug("AAC2Mp4InputStream - c'tor");


        InputStream bootstrapInputStream = src;
        if (!bootstrapInputStream.markSupported()) {
            if (Logger.doLog) Logger.debug("AAC2Mp4InputStream - !aacInput.markSupported()");

            // findFirstAdtsHeader needs mark/reset.
            bootstrapInputStream = new BufferedInputStream(bootstrapInputStream, MAX_BUF_SIZE_for_ADTS_FINDER);
        }
        aacInput = new DataInputStream(bootstrapInputStream);


        sampleBuf = new byte[MAX_SAMPLE_SIZE];

        // Marks the sample buffer as used up so the first read() goes through doPrepareNextData.
        this.sampleBufOffset = MAX_SAMPLE_SIZE;

    }


    @Override
    public int read() throws IOException {
        int val;

        if (this.sampleBufOffset < MAX_SAMPLE_SIZE) {
            val = this.sampleBuf[this.sampleBufOffset++];
            val &= 0xff;
        }
        else {
            // While header bytes remain this does nothing after the first call; after the last
            // header byte it loads a sample and sets sampleBufOffset to 0.
            doPrepareNextData();

            if (this.mp4HeaderOffset < this.mp4Header.length) {
                val = this.mp4Header[this.mp4HeaderOffset++];
            }
            else if (this.sampleBufOffset == MAX_SAMPLE_SIZE) {
                // the input ended after the last whole frame
                return -1;
            }
            else {
                val = this.sampleBuf[this.sampleBufOffset++];
            }

            val &= 0xff;
        }

        return val;
    }

    /**
     * Searches the first ADTS header followed by another one and patches sample rate and channel
     * configuration into the MP4 header.
     *
     * @throws IOException
     */
    private void findFirstAdtsHeader() throws IOException {

        if (Logger.doLog) Logger.debug("AAC2Mp4InputStream.findFirstAdtsHeader()");

        int pos = 0;

        while (true) {
            // Re-marked at every candidate byte so reset() returns to the candidate's first sync
            // byte; the limit must span the candidate frame plus two look-ahead bytes.
            this.aacInput.mark(MAX_BUF_SIZE_for_ADTS_FINDER);

            int h = this.aacInput.readUnsignedByte();
            pos++;
            if (h != 0xff) continue;

            h = this.aacInput.readUnsignedByte();
            pos++;
            // 0xFFF9 is the 12-bit sync, ID 1, layer 0 and protection_absent 1, so the header is 7
            // bytes with no CRC.
            if (h != 0xf9) continue;

            // ADTS sync word
            if (Logger.doLog) Logger.debug("1st candidate at pos=" + pos);

            // Header bytes 2 to 5 as one big-endian int: frequency index in bits 29-26, channel
            // configuration in 24-22, frame length in 17-5.
            int headerBits = this.aacInput.readInt();

            byte sampling_frequency_index = (byte) ((headerBits >> 26) & 0b1111);

            byte channel_configuration = (byte) ((headerBits >> 22) & 0b111);

            // Frame length includes the 7 header bytes; e.g. masked bits 0x2E60 >> 5 gives 371.
            int aac_frame_length = (headerBits & 0x3ffe0) >> 5;

            long val = headerBits;
            // Seventh header byte, consumed so the skip below starts at the payload.
            h = this.aacInput.readUnsignedByte();
            if (Logger.doLog) {
                // Guard bit 40 keeps leading zeros in the binary string; substring(1) drops it
                // again.
                val = (val << 8) + h + (1L << 40);
                Logger.debug("ADTS frame =" + Long.toBinaryString(val).substring(1));
            }


            aac_frame_length = aac_frame_length - 7;
            Logger.debug("aac_frame_length=" + aac_frame_length);

            while (aac_frame_length > 0) {
                this.aacInput.readUnsignedByte();
                aac_frame_length--;
            }

            h = this.aacInput.readUnsignedShort();

            // Back to the candidate's first sync byte, so the caller reads this header again.
            this.aacInput.reset();

            // the next frame must start with a sync word too
            if (h == 0xfff9) {
                if (Logger.doLog) Logger.debug("header found at pos=" + pos);
                if (Logger.doLog) Logger.debug("channel_configuration=" + channel_configuration);
                if (Logger.doLog) Logger.debug("sampling_frequency_index=" + sampling_frequency_index);

                // Low byte of the mp4a channel count. All offsets patched here follow the byte
                // layout in doPrepareMp4Header.
                this.mp4Header[422] = channel_configuration;
                // stsz sample size = MAX_SAMPLE_SIZE
                this.mp4Header[520] = 0x00;
                this.mp4Header[521] = 0x00;
                this.mp4Header[522] = (byte) (MAX_SAMPLE_SIZE >> 8);
                this.mp4Header[523] = 0x00;

                if (channel_configuration == 0) throw new Error("channel_configuration==0");

                int smplingRate;
                // ADTS frequency-index table; indexes 0, 1 and 12 and up throw Error.
                switch (sampling_frequency_index) {
                case 2:
                    smplingRate = 64_000;
                    break;
                case 3:
                    smplingRate = 48_000;
                    break;
                case 4:
                    smplingRate = 44_100;
                    break;
                case 5:
                    smplingRate = 32_000;
                    break;
                case 6:
                    smplingRate = 24_000;
                    break;
                case 7:
                    smplingRate = 22_050;
                    break;
                case 8:
                    smplingRate = 16_000;
                    break;
                case 9:
                    smplingRate = 12_000;
                    break;
                case 10:
                    smplingRate = 11_025;
                    break;
                case 11:
                    smplingRate = 8_000;
                    break;
                default:
                    throw new Error("not supported sampling_frequency_index=" + sampling_frequency_index);
                }

                // mvhd timescale
                this.mp4Header[52] = (byte) (smplingRate >> 24);
                this.mp4Header[53] = (byte) (smplingRate >> 16);
                this.mp4Header[54] = (byte) (smplingRate >> 8);
                this.mp4Header[55] = (byte) smplingRate;

                // mdhd timescale
                this.mp4Header[268] = (byte) (smplingRate >> 24);
                this.mp4Header[269] = (byte) (smplingRate >> 16);
                this.mp4Header[270] = (byte) (smplingRate >> 8);
                this.mp4Header[271] = (byte) smplingRate;

                // mp4a sample rate
                this.mp4Header[427] = (byte) (smplingRate >> 24);
                // The 32-bit write starts two bytes before the 16.16 field at 429, so the rate
                // lands in its integer half; e.g. 44100 gives 00 00 AC 44 at 427-430. This holds
                // because every supported rate is below 65536.
                this.mp4Header[428] = (byte) (smplingRate >> 16);
                this.mp4Header[429] = (byte) (smplingRate >> 8);
                this.mp4Header[430] = (byte) smplingRate;


                // AudioSpecificConfig: frequency index and channel configuration
                this.mp4Header[476] |= sampling_frequency_index >> 1;
                // AudioSpecificConfig: 5 bits object type (2 in the template's 0x10), 4 bits
                // frequency index, 4 bits channel configuration. The index's top 3 bits join byte
                // 476 and its low bit becomes bit 7 of 477; e.g. index 4, configuration 2 gives
                // 0x12 0x10.
                this.mp4Header[477] = (byte) ((sampling_frequency_index << 7) | (channel_configuration << 3));

                break;
            }

            // No verified frame here: step one byte past the candidate's start and search again.
            this.aacInput.readByte();
        }

    }

    /**
     *
     * @throws IOException
     * @return rawLength
     */
    private int doReadNextAdtsHeader() throws IOException {

        // On lost sync, findFirstAdtsHeader rescans and leaves the input at a verified header,
        // which the next pass reads.
        while (true) {
            int syncWord = this.aacInput.readUnsignedShort();

            if (syncWord == 0xfff9) {
                this.frameCount++;
                break;
            }

            if (Logger.doLog) Logger.debug("missing sync =0x" + Integer.toHexString(syncWord) + " frameCount=" + this.frameCount);
            findFirstAdtsHeader();
        }

        // Same bit layout as in findFirstAdtsHeader.
        int headerBits = this.aacInput.readInt();
        int aacFrameLength = (headerBits & 0x3ffe0) >> 5;

        // Negative for a stated length below 7; the caller rejects that.
        int rawLength = aacFrameLength - 7;

        this.aacInput.readByte(); // last header byte

        return rawLength;

    }

    /**
     * Builds the MP4 header (ftyp, moov, mdat) for a single AAC track. Sample rate, channel configuration and
     * sample size are patched in by findFirstAdtsHeader().
     */
    private void doPrepareMp4Header() throws IOException {

        if (Logger.doLog) Logger.debug("AAC2Mp4InputStream.doPrepareMp4Header()");


        this.mp4HeaderOffset = 0;

        // Nested box sizes: ftyp 0x18 plus moov 0x228 puts mdat at 576 and its payload at 584
        // (0x248), the stco chunk offset. Changing a field length means fixing every enclosing
        // size, that offset and the patch offsets in findFirstAdtsHeader. An mdat size of 0 means
        // the box runs to the end of the file. The tables declare 2,000,000 (0x1e8480) samples of
        // delta 1024, and 2,000,000 x 1024 = 0x7a120000, the duration fields.
        this.mp4Header = new byte[] {
                // ftyp
                0x00, 0x00, 0x00, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', //
                0x00, 0x00, 0x00, 0x01, 'm', 'p', '4', '2', 'm', 'p', '4', '1',

                // moov atom (= header)
                0x00, 0x00, 0x02, 0x28, 'm', 'o', 'o', 'v',

                // mvhd = movie header atom
                0x00, 0x00, 0x00, 0x6c, 'm', 'v', 'h', 'd',
                0x00, 0x00, 0x00, 0x00, // version and flags (= 0)

                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // creation time
                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // modification time

                0x00, 0x00, 0x56, 0x22, // timescale = same as audio sample rate
                0x7a, 0x12, 0x00, 0x00, // duration in timescale units

                0x00, 0x01, 0x00, 0x00, // rate 1.0 (16.16)
                0x01, 0x00, // volume 1.0 (8.8)
                0x00, 0x00, // 2 bytes reserved (= 0)
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 8 bytes reserved (= 0)

                // matrix structure Unity matrix
                0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00,

                // pre defined
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

                0x00, 0x00, 0x00, 0x00, // next track ID

                // trak atom
                0x00, 0x00, 0x01, (byte) 0xb4, 't', 'r', 'a', 'k',

                // tkhd = track header atom
                0x00, 0x00, 0x00, 0x5c, 't', 'k', 'h', 'd',
                0x00, 0x00, 0x00, 0x01, // version and flags (track enabled)

                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // creation time
                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // modification time

                // track ID mandatory non zero and unique
                0x00, 0x00, 0x00, 0x01,

                0x00, 0x00, 0x00, 0x00, // 4 bytes reserved (= 0)
                0x7a, 0x12, 0x00, 0x00, // duration in timescale units
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 8 bytes reserved (= 0)

                0x00, 0x00, // layer
                0x00, 0x00, // alternate group
                0x01, 0x00, // volume
                0x00, 0x00, // 2 bytes reserved (= 0)

                // matrix structure Unity matrix
                0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00,

                0x00, 0x00, 0x00, 0x00, // width
                0x00, 0x00, 0x00, 0x00, // height

                // media
                0x00, 0x00, 0x01, 0x50, 'm', 'd', 'i', 'a',
                0x00, 0x00, 0x00, 0x20, 'm', 'd', 'h', 'd',

                0x00, 0x00, 0x00, 0x00, // version and flags (= 0)

                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // creation time
                (byte) 0xc6, (byte) 0x8c, (byte) 0x86, 0x56, // modification time

                0x00, 0x00, 0x56, 0x22, // timescale = same as audio sample rate
                0x7a, 0x12, 0x00, 0x00, // duration in timescale units
                0x00, 0x00, // language

                0x00, 0x00, // quality

                0x00, 0x00, 0x00, 0x21, 'h', 'd', 'l', 'r',
                0x00, 0x00, 0x00, 0x00, // version and flags (= 0)

                0x00, 0x00, 0x00, 0x00, // pre defined

                's', 'o', 'u', 'n', // media handler type
                0x00, 0x00, 0x00, 0x00, // reserved
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, // empty handler name

                0x00, 0x00, 0x01, 0x07, 'm', 'i', 'n', 'f',

                0x00, 0x00, 0x00, 0x10, 's', 'm', 'h', 'd',
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

                // DataInformationAtom
                0x00, 0x00, 0x00, 0x24, 'd', 'i', 'n', 'f', //
                0x00, 0x00, 0x00, 0x1c, 'd', 'r', 'e', 'f', //
                0x00, 0x00, 0x00, 0x00, // version and flags
                0x00, 0x00, 0x00, 0x01, // entry count
                0x00, 0x00, 0x00, 0x0c, 'u', 'r', 'l', ' ',
                0x00, 0x00, 0x00, 0x01, // flag 0x01 = Referenced data is in the same file.

                0x00, 0x00, 0x00, (byte) (0xcb), // size of SampleTableAtom
                's', 't', 'b', 'l', //
                0x00, 0x00, 0x00, 0x67, 's', 't', 's', 'd', // sample description
                0x00, 0x00, 0x00, 0x00, // version
                0x00, 0x00, 0x00, 0x01, // sample entry count
                0x00, 0x00, 0x00, 0x57, 'm', 'p', '4', 'a', // mp4a audio
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // reserved
                0x00, 0x01, // data reference index
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // reserved
                0x00, 0x01, // channel count
                0x00, 0x10, // sample size
                0x00, 0x00, // pre defined
                0x00, 0x00, // reserved

                0x56, 0x22, 0x00, 0x00, // sample rate (16.16)

                0x00, 0x00, 0x00, 0x33, 'e', 's', 'd', 's',
                0x00, 0x00, 0x00, 0x00, // version
                0x03, (byte) (0x80), (byte) (0x80), (byte) (0x80), 0x22, // ES_DescrTag, length
                0x00, 0x00, 0x00, // ES_ID, flags
                0x04, (byte) (0x80), (byte) (0x80), (byte) (0x80), 0x14, // DecConfigDescrTag, length
                0x40, 0x15, // Object and Stream Types
                0x00, 0x00, 0x00, // buffersize
                0x00, 0x00, 0x00, 0x00, // max bit rate
                0x00, 0x00, 0x00, 0x00, // avarage bit rate
                0x05, (byte) (0x80), (byte) (0x80), (byte) (0x80), 0x02, // DecSpecificInfoTag, length
                0x10, 0x00, // Audio Specific Config
                0x06, (byte) (0x80), (byte) (0x80), (byte) (0x80), 0x01, 0x02, // SLConfigDescrTag

                0x00, 0x00, 0x00, 0x18, 's', 't', 't', 's', //
                0x00, 0x00, 0x00, 0x00, // version
                0x00, 0x00, 0x00, 0x01, // entry count
                0x00, 0x1e, (byte) (0x84), (byte) (0x80), // sample count
                0x00, 0x00, 0x04, 0x00, // sample delta

                0x00, 0x00, 0x00, 0x14, 's', 't', 's', 'z',
                0x00, 0x00, 0x00, 0x00, // version
                0x00, 0x00, 0x02, 0x00, // sample size
                0x00, 0x1e, (byte) (0x84), (byte) (0x80), // sample count

                0x00, 0x00, 0x00, 0x1c, 's', 't', 's', 'c',
                0x00, 0x00, 0x00, 0x00, // version
                0x00, 0x00, 0x00, 0x01, // entry count
                0x00, 0x00, 0x00, 0x01, // first chunk
                0x00, 0x1e, (byte) (0x84), (byte) (0x80), // samples per chunk
                0x00, 0x00, 0x00, 0x01, // sample description index

                0x00, 0x00, 0x00, 0x14, 's', 't', 'c', 'o',
                0x00, 0x00, 0x00, 0x00, // version
                0x00, 0x00, 0x00, 0x01, // entry count

                0x00, 0x00, 0x02, 0x48, // offset

                // mdat atom
                0x00, 0x00, 0x00, 0x00, 'm', 'd', 'a', 't',
        };

        // Must run after the template exists, since it patches it.
        findFirstAdtsHeader();

    }

    /**
     * Writes fill data to the start of the sample buffer, in chunks of at most 277 bytes.
     */
    private void doAddFillBytes(int fillBytesAtStart) {
        int fillBytesLeft = fillBytesAtStart;


        int bufferToTransferOffset = 0;

        // Minimum chunk is 7 bytes: six fixed bytes plus one count byte.
        if (fillBytesLeft < 7) {

            if (Logger.doLog) Logger.debug("sample size not supported fillBytesAtStart=" + fillBytesAtStart);
            throw new Error("sample size not supported");
        }

        do {
            int fillExtensions;
            // A chunk of 22 or more bytes stores its length minus 22 in one escape byte, so 0x115
            // = 22 + 255 is the largest. Example: 280 left gives chunks of 273 and 7, not 277 and
            // 3.
            if (fillBytesLeft > 0x115) {
                int bytesAfterChunk = fillBytesLeft - 0x115;
                // leave at least 7 bytes for the next chunk
                if (bytesAfterChunk < 7) {
                    int off = (7 - bytesAfterChunk);
                    fillExtensions = 0x115 - off;
                }
                else {
                    fillExtensions = 0x115;
                }
            }
            else {
                fillExtensions = fillBytesLeft;
            }

            fillBytesLeft -= fillExtensions;

            // Each chunk writes exactly its fillExtensions bytes, so the chunks fill sampleBuf
            // from 0 up to fillBytesAtStart.
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0b11000001;
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0b10000011;
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0x06;
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0x0C;
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0x18;
            this.sampleBuf[bufferToTransferOffset++] = (byte) 0x30;

            fillExtensions -= 7;

            // Counts 0 to 14 fit in the count nibble; e.g. a 10-byte chunk is 7 bytes, 0x10 and
            // two 0xa5.
            if (fillExtensions < 15) {
                this.sampleBuf[bufferToTransferOffset++] = (byte) (0b01100000 | fillExtensions);
                // continue jumps to the while test, so remaining chunks are still written.
                if (fillExtensions == 0) continue;

                this.sampleBuf[bufferToTransferOffset++] = (byte) 0b00010000;

                fillExtensions--;
                while (fillExtensions > 0) {
                    this.sampleBuf[bufferToTransferOffset++] = (byte) 0xa5;
                    fillExtensions--;
                }
            }
            else {
                // count 15 plus escape count
                fillExtensions -= 15;
                // Escape path; e.g. a 30-byte chunk writes escape 8, then 0x10 and 21 bytes of
                // 0xa5.
                this.sampleBuf[bufferToTransferOffset++] = (byte) 0b01101111;
                this.sampleBuf[bufferToTransferOffset++] = (byte) fillExtensions;
                this.sampleBuf[bufferToTransferOffset++] = (byte) 0b00010000;

                fillExtensions = fillExtensions + 14;
                fillExtensions--;
                while (fillExtensions > 0) {
                    this.sampleBuf[bufferToTransferOffset++] = (byte) 0xa5;
                    fillExtensions--;
                }
            }
        } while (fillBytesLeft > 0);

    }

    /**
     * Prepares the MP4 header on first use, and once it is read, the next padded sample.
     *
     * @throws IOException
     */
    private void doPrepareNextData() throws IOException {
        if (this.mp4Header == null) doPrepareMp4Header();

        // Samples are produced only after every header byte has been read.
        if (this.mp4HeaderOffset >= this.mp4Header.length) {
            // No byte after the last whole frame is the input's normal end: no sample is loaded.
            this.aacInput.mark(1);
            if (this.aacInput.read() < 0) return;
            this.aacInput.reset();

            int rawLength = doReadNextAdtsHeader();

            if (rawLength < 0) {
                throw new IOException("invalid aac_frame_length=" + (rawLength + 7));
            }


            // bigFrameCount advances only while logging is on.
            if (Logger.doLog) if (rawLength > 0x200) Logger.debug("big rawLength=" + rawLength + " - " + this.bigFrameCount++ + "/" + this.frameCount);


            // Fill first, payload last; e.g. rawLength 300 gives 1748 fill bytes and the payload at
            // 1748-2047. Raw lengths 2042-2047 would leave 1 to 6 fill bytes, which doAddFillBytes
            // rejects with Error; stereo frames stay far below that.
            int fillBytesAtStart = MAX_SAMPLE_SIZE - rawLength;

            if (fillBytesAtStart < 0) {
                throw new Error("rawLength to big=" + rawLength);
            }

            if (fillBytesAtStart > 0) {
                doAddFillBytes(fillBytesAtStart);
            }

            int bufferToTransferOffset = fillBytesAtStart;

            do {
                // read() may return fewer bytes than asked, so this loops. A rawLength of 0
                // returns 0 at once, giving an all-fill sample.
                int transferred = this.aacInput.read(this.sampleBuf, bufferToTransferOffset, rawLength);

                if (transferred < 0) {
                    break;
                }

                if (transferred == rawLength) {
                    this.sampleBufOffset = 0;
                    return;
                }

                bufferToTransferOffset += transferred;
                rawLength -= transferred;

            } while (true);

            // Input ended inside a frame payload.
            throw new EOFException();

        }

    }


    @Override
    public void close() throws IOException {
        if (Logger.doLog) Logger.debug("AAC2Mp4InputStream.close");

        // A second close() does nothing.
        if (this.aacInput != null) {
            this.aacInput.close();
            this.aacInput = null;
        }
    }
}
