/*
 * Decodes a stream made of a 5-byte LZMA properties header, an 8-byte little-endian uncompressed
 * size and range-coded data, and returns the uncompressed bytes one at a time through read(). The
 * constructor reads the header, sizes the tables through setProperties and primes the range
 * decoder. After that, each read() call decodes at most one literal or match into the circular
 * dictBuffer, and only when every byte already written there has been handed out. Bytes are served
 * from dictBuffer between flushPos and dictPos, or first from outBuffer once flushWindow has
 * copied a stretch there at a wrap or at the end. Reaching the stated size with nothing left to
 * serve releases the tables.
 */
import java.io.IOException;
import java.io.InputStream;

public final class LzmaInputStream extends InputStream {
    private int dictSize = -1;
    private int dictLimit = -1;
    private int posStateMask = 0;
    private LiteralProbs[] literalCoders = null;
    private int literalBits = 0;
    private int literalPosBits = 0;
    private int literalPosMask = 0;
    private byte[] dictBuffer = null;
    /**
     * dictPos is the next write index in dictBuffer; flushPos is the first byte there not yet
     * handed out or flushed.
     */
    private int dictPos = 0;
    private int dictBufSize = 0;
    private int flushPos = 0;
    private byte[] pendingBytes = null;
    private ByteStream outBuffer = null;
    private boolean hasPending = false;
    private int pendingPos = 0;
    private int pendingLen = 0;
    /**
     * Range starts at all ones; range and code are treated as unsigned 32-bit values throughout.
     */
    private int range = -1;
    private int code = 0;
    private InputStream inStream = null;
    /**
     * Indexed by state * 16 + posState, so 12 states times 16 position states.
     */
    private short[] isMatch = new short[192];
    private short[] isRep = new short[12];
    private short[] isRepG0 = new short[12];
    private short[] isRepG1 = new short[12];
    private short[] isRepG2 = new short[12];
    private short[] isRep0Long = new short[192];
    private BitTreeModel[] posSlotDecoders = new BitTreeModel[4];
    private short[] posDecoders = new short[114];
    private BitTreeModel alignDecoder = new BitTreeModel(4);
    private LenDecoder lenDecoder = new LenDecoder();
    private LenDecoder repLenDecoder = new LenDecoder();
    private long outSize = 0L;
    /**
     * State is 0 to 11; values of 7 and up follow a match or rep, values below 7 follow a literal.
     */
    private int state = 0;
    /**
     * rep0 is the most recent match distance minus one; rep1 to rep3 are older ones in order of
     * use.
     */
    private int rep0 = 0;
    private int rep1 = 0;
    private int rep2 = 0;
    private int rep3 = 0;
    private long position = 0L;
    private byte prevByte = 0;

    public LzmaInputStream(InputStream inStream) {
        try {
            // Four pos-slot trees of six bits each; read() picks one by match length.
            for (int index = 0; index < 4; index++) {
                this.posSlotDecoders[index] = new BitTreeModel(6);
            }
            this.inStream = inStream;
            this.outBuffer = new ByteStream();
            byte[] header = new byte[5];
            int got = 0;
            // Loops because read may return fewer bytes than asked; a zero or negative count stops
            // it, leaving got short so the check below fails.
            for (int n; got < 5 && (n = this.inStream.read(header, got, 5 - got)) > 0; got += n) {
            }
            if (got != 5) {
                throw new Exception();
            }
            // 8-byte little-endian uncompressed size
            for (int index = 0; index < 8; index++) {
                int value;
                if ((value = this.inStream.read()) < 0) {
                    throw new Exception("Can't read stream size");
                }
                // The shift puts byte index at bit 8 * index, so the first byte is the least
                // significant.
                this.outSize |= (long) value << (index << 3);
            }
            // setProperties uses outSize to size the dictionary buffer, so the size has to be read
            // first.
            if (!this.setProperties(header)) {
                throw new Exception();
            }
            // Each probability starts at 1024, half of the 2048 scale decodeBit uses, so the first
            // bits count as equally likely.
            initProbs(this.isMatch);
            initProbs(this.isRep0Long);
            initProbs(this.isRep);
            initProbs(this.isRepG0);
            initProbs(this.isRepG1);
            initProbs(this.isRepG2);
            initProbs(this.posDecoders);
            // Addition binds tighter than shift, so this is 1 << (lc + lp), the number of literal
            // coders setProperties created.
            int numStates = 1 << this.literalBits + this.literalPosBits;
            for (int index = 0; index < numStates; index++) {
                initProbs(this.literalCoders[index].probs);
            }
            for (int index = 0; index < 4; index++) {
                initProbs(this.posSlotDecoders[index].probs);
            }
            initLenDecoder(this.lenDecoder);
            initLenDecoder(this.repLenDecoder);
            initProbs(this.alignDecoder.probs);
            // Prime the range decoder with the first five code bytes
            for (int index = 0; index < 5; index++) {
                // Five bytes are shifted into a 32-bit int, so the first one falls off the top.
                this.code = this.code << 8 | this.inStream.read();
            }
        } catch (Throwable error) {
            // Any failure, IOException included, leaves the constructor through sneakyRethrow
            // without being wrapped or declared.
            throw sneakyRethrow(error);
        }
    }

    // Parses the properties byte and the little-endian dictionary size from the header
    private boolean setProperties(byte[] props) {
        if (props.length < 5) {
            return false;
        }
        int value;
        // The first byte packs (pb * 5 + lp) * 9 + lc; for 93 that gives lc = 93 % 9 = 3, quotient
        // 10, lp = 10 % 5 = 0 and pb = 10 / 5 = 2.
        int lc = (value = props[0] & 0xff) % 9;
        int quotient;
        int lp = (quotient = value / 9) % 5;
        int pb = quotient / 5;
        int dictSizeValue = 0;
        for (int index = 0; index < 4; index++) {
            // Bytes 1 to 4 form the dictionary size, little-endian; a set top bit makes it
            // negative, which is rejected below.
            dictSizeValue += (props[index + 1] & 0xff) << (index << 3);
        }
        if (lc <= 4 && lp <= 4 && pb <= 4) {
            // Refuses a repeat call that keeps the same literal layout; in the constructor
            // literalCoders is still null, so this check does not fire there.
            if (this.literalCoders != null && this.literalBits == lc && this.literalPosBits == lp) {
                return false;
            }
            this.literalPosBits = lp;
            this.literalPosMask = (1 << lp) - 1;
            this.literalBits = lc;
            int numLiteralStates = 1 << this.literalBits + this.literalPosBits;
            this.literalCoders = new LiteralProbs[numLiteralStates];
            for (int index = 0; index < numLiteralStates; index++) {
                this.literalCoders[index] = new LiteralProbs();
            }
            int posStates = 1 << pb;
            // Length decoders only gain position-state trees and never lose them, so a smaller pb
            // leaves the extra ones unused.
            ensurePosStates(this.lenDecoder, posStates);
            ensurePosStates(this.repLenDecoder, posStates);
            this.posStateMask = posStates - 1;
            if (dictSizeValue < 0) {
                return false;
            }
            // dictSize starts at -1, so the first accepted call always allocates the buffer.
            if (this.dictSize != dictSizeValue) {
                this.dictSize = dictSizeValue;
                this.dictLimit = Math.max(this.dictSize, 1);
                // The window holds the smaller of the dictionary and the whole output, but at
                // least 65536 bytes; for an 8388608-byte dictionary and outSize 1000 it is 65536.
                int max = (int) Math.max(Math.min((long) this.dictLimit, this.outSize), 65536L);
                if (this.dictBuffer == null || this.dictBufSize != max) {
                    this.dictBuffer = new byte[max];
                }
                this.dictBufSize = max;
                this.dictPos = 0;
                this.flushPos = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies the bytes written since the last flush into outBuffer and marks them pending; at the
     * end of dictBuffer dictPos wraps to 0, and flushPos follows dictPos so those bytes are not
     * served a second time from the window.
     */
    private final void flushWindow() {
        int size;
        if ((size = this.dictPos - this.flushPos) == 0) {
            return;
        }
        this.outBuffer.write(this.dictBuffer, this.flushPos, size);
        this.hasPending = true;
        if (this.dictPos >= this.dictBufSize) {
            this.dictPos = 0;
        }
        this.flushPos = this.dictPos;
    }

    // Decodes one bit with an adaptive probability and normalizes the range
    private final int decodeBit(short[] probs, int index) throws IOException {
        short prob = probs[index];
        // Probabilities use 11 bits, so bound splits range in the proportion prob / 2048; with
        // prob 1024 it is about half the range.
        int bound = (this.range >>> 11) * prob;
        // Flipping the sign bit on both sides turns the signed comparison into an unsigned one,
        // because code and bound use all 32 bits.
        if ((this.code ^ Integer.MIN_VALUE) < (bound ^ Integer.MIN_VALUE)) {
            this.range = bound;
            // A 0 moves prob toward 2048 by 1/32 of the gap, so 1024 becomes 1056.
            probs[index] = (short) (prob + (2048 - prob >>> 5));
            // Once range drops below 2^24, another input byte is shifted in, which keeps at least
            // 24 bits of precision for the next split.
            if ((this.range & ~16777215) == 0) {
                this.code = this.code << 8 | this.inStream.read();
                this.range <<= 8;
            }
            return 0;
        }
        this.range -= bound;
        this.code -= bound;
        // A 1 lowers prob by 1/32 of itself, so 1024 becomes 992.
        probs[index] = (short) (prob - (prob >>> 5));
        if ((this.range & ~16777215) == 0) {
            this.code = this.code << 8 | this.inStream.read();
            this.range <<= 8;
        }
        return 1;
    }

    private static final void initProbs(short[] probs) {
        for (int index = 0; index < probs.length; index++) {
            probs[index] = 1024;
        }
    }

    /**
     * Walks a binary tree stored in probs from index 1: each bit picks a child, and the leading 1
     * is removed at the end. With 3 bits decoded as 1, 0, 1 the symbol goes 1, 3, 6, 13, and the
     * result is 13 - 8 = 5.
     */
    private int bitTreeDecode(BitTreeModel model) throws IOException {
        int symbol = 1;
        for (int bits = model.numBits; bits != 0; bits--) {
            symbol = (symbol << 1) + this.decodeBit(model.probs, symbol);
        }
        return symbol - (1 << model.numBits);
    }

    /**
     * Same tree walk, but the first bit decoded becomes the least significant bit of the result,
     * and offset lets small trees share one array; bits 1, 0, 1 give 1 + 0 + 4 = 5.
     */
    private final int bitTreeReverseDecode(short[] probs, int offset, int numBits) throws IOException {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = this.decodeBit(probs, offset + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Resets only the position-state trees created so far by ensurePosStates, so it must run after
     * setProperties.
     */
    private static void initLenDecoder(LenDecoder lenCoder) {
        initProbs(lenCoder.choice);
        for (int index = 0; index < lenCoder.numPosStates; index++) {
            initProbs(lenCoder.lowCoders[index].probs);
            initProbs(lenCoder.midCoders[index].probs);
        }
        initProbs(lenCoder.highCoder.probs);
    }

    private static final void ensurePosStates(LenDecoder lenCoder, int posStates) {
        while (lenCoder.numPosStates < posStates) {
            lenCoder.lowCoders[lenCoder.numPosStates] = new BitTreeModel(3);
            lenCoder.midCoders[lenCoder.numPosStates] = new BitTreeModel(3);
            lenCoder.numPosStates++;
        }
    }

    /**
     * Lengths come in three bands: choice 0 reads 0 to 7 from this position state's low tree;
     * choice 1 then 0 reads 8 to 15 from the mid tree; otherwise the result is 16 plus the shared
     * high tree. Callers add 2, so a low-band 5 becomes a length of 7.
     */
    private final int decodeLen(LenDecoder lenCoder, int posState) throws IOException {
        if (this.decodeBit(lenCoder.choice, 0) == 0) {
            return this.bitTreeDecode(lenCoder.lowCoders[posState]);
        }
        int len;
        if (this.decodeBit(lenCoder.choice, 1) == 0) {
            len = 8 + this.bitTreeDecode(lenCoder.midCoders[posState]);
        } else {
            len = 8 + (8 + this.bitTreeDecode(lenCoder.highCoder));
        }
        return len;
    }

    /**
     * Returns the next uncompressed byte, or -1 once the stated size has been produced and served.
     */
    public final int read() throws IOException {
        // All three conditions are needed, because decoding may be finished while bytes still wait
        // in outBuffer or between flushPos and dictPos.
        if (this.position >= this.outSize && !this.hasPending && this.flushPos == this.dictPos) {
            this.releaseResources();
            return -1;
        }
        {
            // A new symbol is decoded only when the window holds no unserved bytes, so each call
            // decodes at most one literal or match.
            if (this.dictPos == this.flushPos) {
                LzmaInputStream self = this;
                if (self.position < self.outSize) {
                    // The low bits of the output position select the position state; with pb = 2
                    // the mask is 3.
                    int posState = (int) self.position & self.posStateMask;
                    if (self.decodeBit(self.isMatch, (self.state << 4) + posState) == 0) {
                        int pos = (int) self.position;
                        // The literal coder comes from the low lp bits of the position and the top
                        // lc bits of the previous byte; with lc = 3, lp = 0 and previous byte 0xE1
                        // that is coder 7.
                        LiteralProbs literal = self.literalCoders[((pos & self.literalPosMask) << self.literalBits) + ((self.prevByte & 0xff) >>> 8 - self.literalBits)];
                        // After a match, the byte at distance rep0 guides decoding until its bits
                        // and the decoded bits first differ.
                        if (self.state >= 7) {
                            int matchPos;
                            if ((matchPos = self.dictPos - self.rep0 - 1) < 0) {
                                matchPos += self.dictBufSize;
                            }
                            byte matchByte = self.dictBuffer[matchPos];
                            LiteralProbs matchLiteral = literal;
                            LzmaInputStream decoder = self;
                            int symbol = 1;
                            while (true) {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte = (byte) (matchByte << 1);
                                // While the bits still agree, matchBit picks the 0x100 or 0x200
                                // block of the coder's probabilities; after a mismatch the plain
                                // cells below 0x100 decode the rest.
                                int bit = decoder.decodeBit(matchLiteral.probs, (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decoder.decodeBit(matchLiteral.probs, symbol)) {
                                    }
                                } else if (symbol < 256) {
                                    continue;
                                }
                                self.prevByte = (byte) symbol;
                                break;
                            }
                        } else {
                            LzmaInputStream decoder = self;
                            int symbol = 1;
                            // symbol starts at 1 and gains one bit per step; after eight bits it
                            // is 256 to 511, and its low byte is the literal.
                            while ((symbol = symbol << 1 | decoder.decodeBit(literal.probs, symbol)) < 256) {
                            }
                            self.prevByte = (byte) symbol;
                        }
                        self.dictBuffer[self.dictPos++] = self.prevByte;
                        // Reaching the end of dictBuffer flushes and wraps, which keeps dictPos
                        // inside the buffer.
                        if (self.dictPos >= self.dictBufSize) {
                            self.flushWindow();
                        }
                        // After a literal the state drops below 7: 0 to 3 become 0, 4 to 9 lose 3,
                        // and 10 or 11 lose 6, so 10 becomes 4.
                        self.state = self.state < 4 ? 0 : (self.state < 10 ? self.state - 3 : self.state - 6);
                        self.position += 1L;
                    } else {
                        int len;
                        // isRep 1 reuses one of the four remembered distances instead of decoding
                        // a new one.
                        if (self.decodeBit(self.isRep, self.state) == 1) {
                            len = 0;
                            if (self.decodeBit(self.isRepG0, self.state) == 0) {
                                // A 0 here is a one-byte copy from distance rep0, with no length
                                // to decode.
                                if (self.decodeBit(self.isRep0Long, (self.state << 4) + posState) == 0) {
                                    self.state = self.state < 7 ? 9 : 11;
                                    len = 1;
                                }
                            } else {
                                int dist;
                                // Choosing rep1, rep2 or rep3 moves it to rep0 and shifts the ones
                                // ahead of it back by one place, which keeps the distances in
                                // order of use.
                                if (self.decodeBit(self.isRepG1, self.state) == 0) {
                                    dist = self.rep1;
                                } else {
                                    if (self.decodeBit(self.isRepG2, self.state) == 0) {
                                        dist = self.rep2;
                                    } else {
                                        dist = self.rep3;
                                        self.rep3 = self.rep2;
                                    }
                                    self.rep2 = self.rep1;
                                }
                                self.rep1 = self.rep0;
                                self.rep0 = dist;
                            }
                            // len is still 0 unless the one-byte case applied; rep lengths then
                            // start at 2.
                            if (len == 0) {
                                len = self.decodeLen(self.repLenDecoder, posState) + 2;
                                self.state = self.state < 7 ? 8 : 11;
                            }
                        } else {
                            // A new distance pushes rep0 to rep2 down one place, and the old rep3
                            // is dropped.
                            self.rep3 = self.rep2;
                            self.rep2 = self.rep1;
                            self.rep1 = self.rep0;
                            len = 2 + self.decodeLen(self.lenDecoder, posState);
                            self.state = self.state < 7 ? 7 : 10;
                            BitTreeModel[] slots = self.posSlotDecoders;
                            // The slot tree depends on the length: lengths 2, 3 and 4 use trees 0
                            // to 2, and anything longer uses tree 3.
                            int slotIndex = len - 2;
                            int dist;
                            // Slots 0 to 3 are the distance itself; higher slots give the top two
                            // bits and the count of lower bits still to read.
                            if ((dist = self.bitTreeDecode(slots[slotIndex < 4 ? slotIndex : 3])) >= 4) {
                                int numDirect = (dist >> 1) - 1;
                                // For slot 6, numDirect is 2 and the base is 2 << 2 = 8, so the
                                // distance lies in 8 to 11.
                                self.rep0 = (2 | dist & 1) << numDirect;
                                if (dist < 14) {
                                    // Slots below 14 read all lower bits as a reverse tree in
                                    // posDecoders, at an offset derived from base and slot.
                                    self.rep0 += self.bitTreeReverseDecode(self.posDecoders, self.rep0 - dist - 1, numDirect);
                                } else {
                                    int base = self.rep0;
                                    int steps = numDirect - 4;
                                    LzmaInputStream decoder = self;
                                    int direct = 0;
                                    // Direct bits decoded with a fixed probability of one half
                                    for (int s = steps; s != 0; s--) {
                                        decoder.range >>>= 1;
                                        // bit is 1 when code is below the halved range; range is
                                        // subtracted only when bit is 0, and 1 - bit becomes the
                                        // direct bit.
                                        int bit = decoder.code - decoder.range >>> 31;
                                        decoder.code -= decoder.range & bit - 1;
                                        direct = direct << 1 | 1 - bit;
                                        if ((decoder.range & ~16777215) == 0) {
                                            decoder.code = decoder.code << 8 | decoder.inStream.read();
                                            decoder.range <<= 8;
                                        }
                                    }
                                    // Direct bits sit above the four alignment bits, which the
                                    // align tree then fills in reverse order; for slot 14 the base
                                    // is 128, followed by 2 direct bits.
                                    self.rep0 = base + (direct << 4);
                                    self.rep0 += self.bitTreeReverseDecode(self.alignDecoder.probs, 0, self.alignDecoder.numBits);
                                    if (self.rep0 < 0) {
                                        // the end marker, before the stated size was reached
                                        throw new IOException("end marker");
                                    }
                                }
                            } else {
                                self.rep0 = dist;
                            }
                        }
                        // Rejects a distance that reaches before the first output byte or beyond
                        // the dictionary; rep0 counts from 0, so rep0 = 0 copies the previous
                        // byte.
                        if (self.rep0 >= self.position || self.rep0 >= self.dictLimit) {
                            throw new IOException("distance");
                        }
                        int copySrc = self.dictPos - self.rep0 - 1;
                        int copyLen = len;
                        if (copySrc < 0) {
                            copySrc += self.dictBufSize;
                        }
                        // Copying one byte at a time lets source and destination overlap: with
                        // rep0 = 0 and len = 5 the last byte is repeated five times. Both indices
                        // wrap at the end of the circular buffer.
                        while (copyLen != 0) {
                            if (copySrc >= self.dictBufSize) {
                                copySrc = 0;
                            }
                            self.dictBuffer[self.dictPos++] = self.dictBuffer[copySrc++];
                            if (self.dictPos >= self.dictBufSize) {
                                self.flushWindow();
                            }
                            copyLen--;
                        }
                        self.position += (long) len;
                        int last;
                        // prevByte must be the last byte written, for the next literal's coder
                        // choice; if dictPos just wrapped to 0, that byte sits at the end of the
                        // buffer.
                        if ((last = self.dictPos - 1) < 0) {
                            last += self.dictBufSize;
                        }
                        self.prevByte = self.dictBuffer[last];
                    }
                    // Once the stated size is reached, the unflushed tail moves to outBuffer, so
                    // the end checks see flushPos equal to dictPos.
                    if (self.position >= self.outSize) {
                        self.flushWindow();
                    }
                }
            }
        }
        if (this.hasPending) {
            if (this.pendingBytes == null) {
                // Takes what outBuffer holds as the current batch, together with its length, and
                // resets outBuffer.
                this.pendingBytes = this.outBuffer.getBuffer();
                this.pendingLen = this.outBuffer.size();
                this.outBuffer.reset();
            }
            if (this.pendingPos < this.pendingLen) {
                return this.pendingBytes[this.pendingPos++] & 255;
            }
            this.pendingBytes = null;
            this.hasPending = false;
            this.pendingPos = 0;
            this.pendingLen = 0;
            // With the batch used up and nothing left in the window or to decode, the stream ends
            // here.
            if (this.flushPos == this.dictPos && this.position >= this.outSize) {
                this.releaseResources();
                return -1;
            }
        }
        // Otherwise the next window byte is returned and flushPos advances toward dictPos.
        return this.dictBuffer[this.flushPos++] & 255;
    }

    /**
     * Drops the decoder tables; a null outBuffer marks them as already dropped, so later calls
     * return at once, and any exception here is swallowed.
     */
    private void releaseResources() {
        try {
            if (this.outBuffer == null) {
                return;
            }
            if (this.outBuffer != null) {
                this.outBuffer.close();
                this.outBuffer = null;
            }
            for (int index = 0; index < this.literalCoders.length; index++) {
                this.literalCoders[index] = null;
            }
            this.dictBuffer = null;
            this.isMatch = null;
            this.isRep = null;
            this.isRepG0 = null;
            this.isRepG1 = null;
            this.isRepG2 = null;
            this.isRep0Long = null;
            for (int index = 0; index < this.posSlotDecoders.length; index++) {
                this.posSlotDecoders[index] = null;
            }
            this.posDecoders = null;
            this.alignDecoder = null;
            this.lenDecoder = null;
            this.repLenDecoder = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Closes the source stream, then drops the tables; if the end of the stream already dropped
     * them, releaseResources does nothing.
     */
    public final void close() throws IOException {
        if (this.inStream != null) {
            this.inStream.close();
        }
        this.releaseResources();
    }

    /**
     * Java erases T, so the cast is unchecked and the original throwable leaves unchanged, checked
     * or not; the RuntimeException return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
