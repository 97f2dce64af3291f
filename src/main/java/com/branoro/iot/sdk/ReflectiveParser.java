package com.branoro.iot.sdk;

public final class ReflectiveParser<Result extends ResponseParser> extends Parser {
    public ReflectiveParser(Class cls) {
        super(cls);
    }

    /**
     * A new resultType instance is made per packet through its no-arg constructor. Returns null
     * when no class is set.
     */
    @Override
    public final Object parse(Packet packet) throws IllegalAccessException, InstantiationException {
        if (this.resultType != null) {
            return ((ResponseParser) this.resultType.newInstance()).parse(packet);
        }
        return null;
    }
}
