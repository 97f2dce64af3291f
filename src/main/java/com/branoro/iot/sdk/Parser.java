/*
 * Base for turning a Packet into a Result of the given type; subclasses implement parse and may
 * record code and message for callers.
 */
package com.branoro.iot.sdk;

public abstract class Parser<Result> {
    protected final Class<Result> resultType;
    protected int code = 0;
    protected String message;

    public Parser(Class<Result> resultType) {
        this.resultType = resultType;
    }

    public abstract Result parse(Packet packet) throws IllegalAccessException, InstantiationException;

    public final String getMessage() {
        return message;
    }
}
