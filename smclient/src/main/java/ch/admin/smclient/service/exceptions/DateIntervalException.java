package ch.admin.smclient.service.exceptions;

import java.util.Date;

/**
 * A date interval whose end lies before its start.
 */
public class DateIntervalException extends SmClientApplicationException {

	private static final long serialVersionUID = 1L;

	public DateIntervalException(Date from, Date to, Exception cause) {
		super("end " + to + " lies before start " + from, "error.date.interval", cause, from, to);
	}
}
