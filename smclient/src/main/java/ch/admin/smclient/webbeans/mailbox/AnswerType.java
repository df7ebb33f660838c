/*
 * Names the four actions AnswerBean.generateAnswer switches on for a received message.
 */
package ch.admin.smclient.webbeans.mailbox;

public enum AnswerType {
	/**
	 * Only a successful FORWARD keeps its extracted temporary directory, for the compose form.
	 */
	ANSWER, SPECIALIST_FEEDBACK, RESEND, FORWARD
}
