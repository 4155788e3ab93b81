/*
 * Declares overloads for sending one e-mail, with or without an explicit sender and to one or many
 * recipients, each reporting success as a boolean.
 */
package com.dorbelia.dove.service.email;

/**
 * 邮件服务类
 * 
 */
public interface EmailService {

	public boolean sendEmail(final String to, final String subject, final String content);

	public boolean sendEmail(final String from, final String to, final String subject, final String content);

	public boolean sendEmail(final String subject, final String content, final String... to);

	public boolean sendEmail(final String from, final String subject, final String content, final String... to);
}
