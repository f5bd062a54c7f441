// Stand-in for Mojang DataFixerUpper's primitive codecs: only what this mod's codecs and the stand-ins call.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Handles strings and numbers only; DataFixerUpper's primitives include booleans and byte, int and
 * long streams too.
 */
@SuppressWarnings("unchecked")
final class PrimitiveCodec<A> implements Codec<A> {
    enum Kind { STRING, NUMBER }

    private final Kind kind;
    private final Function<Number, A> fromNumber;

    PrimitiveCodec(Kind kind, Function<Number, A> fromNumber) {
        this.kind = kind;
        this.fromNumber = fromNumber;
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return DataResult.success(switch (kind) {
            case STRING -> ops.createString((String) value);
            case NUMBER -> ops.createNumeric((Number) value);
        });
    }

    @Override
    public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return switch (kind) {
            case STRING -> (DataResult<A>) ops.getStringValue(input);
            case NUMBER -> ops.getNumberValue(input).map(fromNumber);
        };
    }
}
