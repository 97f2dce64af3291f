package com.branoro.iot.sdk;

public final class ReflectiveParser<Result extends ResponseParser> extends ResultTask {
    public ReflectiveParser(Class cls) {
        super(cls);
    }

    /**
     * A new resultClass instance is made per packet through its no-arg constructor. Returns null
     * when no class is set.
     */
    @Override
    protected final Object parse(Packet packet) throws IllegalAccessException, InstantiationException {
        if (this.resultClass != null) {
            return ((ResponseParser) this.resultClass.newInstance()).parse(packet);
        }
        return null;
    }
}
