/*
 * Serializable pair of an ErrorStatus and a message, both set in the constructor and replaceable
 * through setters.
 */
package ru.pelraro.registration;

import java.io.Serializable;

public class ErrorValues implements Serializable{
	private ErrorStatus status;
	private String message;
	public ErrorValues(ErrorStatus status, String message) {
		this.status = status;
		this.message = message;
	}
	public ErrorStatus getStatus() {
		return status;
	}
	public void setStatus(ErrorStatus status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
