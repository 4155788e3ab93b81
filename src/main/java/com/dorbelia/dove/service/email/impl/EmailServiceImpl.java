/*
 * Sends HTML e-mail through a JavaMailSender supplied by setter. The three shorter overloads all
 * funnel into the four-argument varargs overload, either filling in the configured default sender
 * or wrapping one recipient in an array. That overload checks the sender and recipients, builds a
 * MIME message and returns false instead of throwing when sending fails.
 */
package com.dorbelia.dove.service.email.impl;

import com.dorbelia.dove.aop.interceptor.Statistic;
import com.dorbelia.dove.service.email.EmailService;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.StringUtils;

/**
 * 邮件服务类
 * 
 */
@Statistic
public class EmailServiceImpl implements EmailService {

	private static final Logger logger = LoggerFactory.getLogger(EmailServiceImpl.class);

	private String from;

	private JavaMailSender mailSender;

	@Override
	public boolean sendEmail(String to, String subject, String content) {
		return sendEmail(from, to, subject, content);
	}

	@Override
	public boolean sendEmail(String from, String to, String subject, String content) {
		// A single address becomes a one-element array, so a null recipient becomes an array
		// holding null and is not caught by the check below.
		return sendEmail(from, subject, content, new String[] { to });
	}

	@Override
	public boolean sendEmail(String subject, String content, String... to) {
		return sendEmail(from, subject, content, to);
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setMailSender(JavaMailSender mailSender) {
		this.mailSender = mailSender;
	}

	@Override
	public boolean sendEmail(String from, String subject, String content, String... to) {
		// This from is the parameter, which shadows the field; overloads without a sender pass the
		// field, so an unset default is rejected here.
		if (StringUtils.isEmpty(from)) {
			logger.error("发件人为空，发送失败");
			return false;
		}
		// This check rejects only a null array; an empty array is not equal to the empty string
		// and passes.
		if (StringUtils.isEmpty(to)) {
			logger.error("收件人为空，发送失败");
			return false;
		}
		MimeMessage message = mailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(message);
		try {
			helper.setFrom(from);
			helper.setTo(to);
			helper.setSubject(subject);
			// The true flag marks the content as HTML.
			helper.setText(content, true);
			mailSender.send(message);
			return true;
		} catch (MailException e) {
			logger.error("发送邮件失败", e);
		} catch (MessagingException e) {
			logger.error("发送邮件失败", e);
		}
		// Reached only when building or sending the message threw; the exception is logged and not
		// rethrown.
		return false;
	}
}
