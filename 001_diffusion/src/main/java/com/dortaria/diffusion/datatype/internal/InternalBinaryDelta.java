package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.BinaryDelta;

import net.jcip.annotations.Immutable;

/**
 * A binary delta held as its serialised operations.
 */
@Immutable
public final class InternalBinaryDelta implements BinaryDelta {

    private final byte[] ops;
    private final boolean replacement;

    InternalBinaryDelta(byte[] ops, boolean replacement) {
        this.ops = ops;
        this.replacement = replacement;
    }

    /**
     * @return whether the delta changes anything
     */
    public boolean hasChanges() {
        return ops.length > 0;
    }

    /**
     * @return a parser positioned at the first operation
     */
    public BinaryDeltaParser createParser() {
        return new BinaryDeltaParser(ops);
    }

    byte[] ops() {
        return ops;
    }

    boolean isReplacement() {
        return replacement;
    }
}
