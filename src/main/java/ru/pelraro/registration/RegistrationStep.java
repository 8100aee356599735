/*
 * Contract for a registration screen reporting its name and creation state.
 */
package ru.pelraro.registration;

interface RegistrationStep {
	String getStepName();
	boolean isStepCreated();
}
