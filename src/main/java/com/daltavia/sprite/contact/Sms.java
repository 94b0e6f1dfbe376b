/*
 * Sms holds one short message as the SMS provider stores it: address, date, protocol, read flag,
 * status, type, subject, body and service center. writeTo streams it into an ExportWriter.
 */
package com.daltavia.sprite.contact;

import com.daltavia.sprite.contacts.ExportWriter;

import java.io.IOException;

public final class Sms {
	private String address;
	private long date;
	private int protocol;
	private int read;
	private int status;
	private int type;
	private String subject;
	private String body;
	private String serviceCenter;

	public Sms(String address, long date, int protocol, int read, int status, int type, String subject,
			String body, String serviceCenter) {
		this.address = address;
		this.date = date;
		this.protocol = protocol;
		this.read = read;
		this.status = status;
		this.type = type;
		this.subject = subject;
		this.body = body;
		this.serviceCenter = serviceCenter;
	}

	public final void writeTo(ExportWriter w) throws IOException {
		w.writeSms(this);
	}

	public final String getAddress() {
		return address;
	}

	public final long getDate() {
		return date;
	}

	public final int getProtocol() {
		return protocol;
	}

	public final int getRead() {
		return read;
	}

	public final int getStatus() {
		return status;
	}

	public final int getType() {
		return type;
	}

	public final String getSubject() {
		return subject;
	}

	public final String getBody() {
		return body;
	}

	public final String getServiceCenter() {
		return serviceCenter;
	}
}
