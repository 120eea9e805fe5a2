/*
 * Immutable pair of an enum type tag and a body object. The body is returned as plain Object, so
 * its concrete type is left to the caller.
 */
package com.fenvavio.etmetb.message;

public class EtbMessage<T extends Enum<?>> {
    private final T messageType;
    private final Object messageBody;

    public EtbMessage(T messageType, Object messageBody) {
        this.messageType = messageType;
        this.messageBody = messageBody;
    }

    public T getMessageType() {
        return messageType;
    }

    public Object getMessageBody() {
        return messageBody;
    }
}
