/*
 * Serializable holder for a pushed message, with its type, user ID, content and raw text, exposed
 * through plain getters and setters.
 */
package com.branoro.iot.sdk;

import java.io.Serializable;

public class MessageData implements Serializable {

	protected String messageType;

	protected String messageUserID;

	protected String messageContent;

	/**
	 * Set on its own; nothing here keeps the raw text consistent with the parsed fields.
	 */
	protected String rawMessage;

	public String getMessageType() {
		return messageType;
	}

	public String getMessageUserID() {
		return messageUserID;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public String getRawMessage() {
		return rawMessage;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setMessageUserID(String messageUserID) {
		this.messageUserID = messageUserID;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setRawMessage(String rawMessage) {
		this.rawMessage = rawMessage;
	}
}
