/*
 * Mutable holder for one message and its type, both null until set. ERROR_MESSAGE is the only type
 * value defined here. AdminSession keeps one per HTTP session.
 */
package org.ow2.petals.tools.webadmin.ui.infra.bean;

/**
 * Message that an action leaves for the next page.
 */
public class InfoBean {

    public static final String ERROR_MESSAGE = "error";

    private String message;

    private String messageType;

    public String getMessage() {
        return message;
    }

    public void setMessage(String iMessage) {
        message = iMessage;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String iMessageType) {
        messageType = iMessageType;
    }
}
