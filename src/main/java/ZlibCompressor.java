/**
 * Produces a zlib stream from a DeflateEncoder. deflate first queues a header in the pending
 * buffer, then alternately drains pending into the caller's array and runs the engine, adding a
 * checksum trailer at the end. state holds flags: 16 means the header is done or skipped, 4 a
 * flush is requested, 8 finish is requested and 2 the trailer is queued, so 30 means complete.
 */
public final class ZlibCompressor {
    private int level;
    private boolean noWrap;
    private int state;
    public int totalOut;
    private Buffer64K pending;
    private DeflateEncoder engine;

    public ZlibCompressor() {
    	this(-1, false);
    }
    
    public ZlibCompressor(int lvl, boolean nowrap) {
        // -1 means the default, level 6; any other value outside 0 to 9 throws.
        if (lvl == -1) {
            lvl = 6;
        } else {
            if (lvl < 0 || lvl > 9) {
                throw new IllegalArgumentException();
            }
        }
        pending = new Buffer64K();
        engine = new DeflateEncoder(pending);
        noWrap = nowrap;
        setStrategy(0);
        setLevel(lvl);
        reset();
    }

    public final void reset() {
        // With noWrap, state starts at 16, so neither a header nor a trailer is written.
        state = noWrap ? 16 : 0;
        totalOut = 0;
        pending.reset();
        engine.reset();
    }

    public final void setFlush() {
        state |= 4;
    }

    public final void finish() {
        state |= 8 | 4;
    }

    public final boolean finished() {
        return state == 30 && pending.isEmpty();
    }

    public final boolean needsInput() {
        return engine.needsInput();
    }

    public final void setInput(byte[] b, int off, int len) {
        if ((state & 8) != 0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        engine.setInput(b, off, len);
    }

    private void setLevel(int lvl) {
        if (lvl == -1) {
            lvl = 6;
        } else {
            if (lvl < 0 || lvl > 9) {
                throw new IllegalArgumentException();
            }
        }
        if (level != lvl) {
            level = lvl;
            engine.setConfig(level);
        }
    }

    private void setStrategy(int stgy) {
        if (stgy != 0 && stgy != 1 && stgy != 2) {
            throw new IllegalArgumentException();
        }
        engine.strategy = stgy;
    }

    public final int deflate(final byte[] b, int off, int len) {
        int requested = len;
        if (state == 127) {
            throw new IllegalStateException("Deflater closed");
        }
        if (state < 16) {
            int level_flags = 0;
            // Maps the level to the header's two level bits: levels 1-2 give 0, 3-4 give 1, 5-6
            // give 2, and 0 or 7-9 give 3.
            if (((level_flags = level - 1 >> 1) < 0) || (level_flags > 3)) {
                level_flags = 3;
            }
            int header = 30720 | (level_flags << 6);
            if ((state & 1) != 0) {
                header |= 32;
            }
            // Rounds the 16-bit header up so it divides by 31: level 6 gives 30848, which has
            // remainder 3, so the header becomes 30876.
            header += 31 - header % 31;
            pending.writeShortBigEndian(header);
            if ((state & 1) != 0) {
                int adler = this.engine.getChecksum();
                engine.resetChecksum();
                pending.writeShortBigEndian(adler >> 16);
                pending.writeShortBigEndian(adler & 65535);
            }
            state = 16 | (state & 12);
        }
        while (true) {
            int count = pending.readBytes(b, off, len);
            off += count;
            totalOut += count;
            // Returns once the caller's array is full or the stream is complete.
            if ((len -= count) == 0 || state == 30) {
                return requested - len;
            }
            if (!engine.deflate((state & 4) != 0, (state & 8) != 0)) {
                // The engine had nothing more to emit; with no flush or finish pending, more input
                // is needed.
                if (state == 16) {
                    return requested - len;
                } else if (state == 20) {
                    if (level != 0) {
                        // Pads with 10-bit groups until at least 8 bits plus the bits to the next
                        // byte boundary are written; e.g. bitCount 3 needs 13 bits, so two groups.
                        int neededbits = 8 + (-pending.bitCount & 7);
                        while (neededbits > 0) {
                            pending.writeBits(2, 10);
                            neededbits -= 10;
                        }
                    }
                    state = 16;
                } else if (state == 28) {
                    pending.flushBits();
                    if (!noWrap) {
                        int adler = this.engine.getChecksum();
                        pending.writeShortBigEndian(adler >> 16);
                        pending.writeShortBigEndian(adler & 65535);
                    }
                    state = 30;
                }
            }
        }
    }
}
