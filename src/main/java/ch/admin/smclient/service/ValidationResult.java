/*
 * Immutable outcome of a validation, holding a status code and an optional list of error messages.
 * A single shared instance stands for success. error() rejects NO_ERROR, so isError can test
 * identity against that shared instance.
 */
package ch.admin.smclient.service;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

    private static final ValidationResult VALIDATION_RESULT_NO_ERROR = new ValidationResult(StatusCode.NO_ERROR, null);

    private final StatusCode statusCode;
    private final List<String> errors;

    private ValidationResult(StatusCode statusCode, List<String> errors) {
        this.statusCode = statusCode;
        this.errors = errors;
    }

    public static ValidationResult noError() {
        return VALIDATION_RESULT_NO_ERROR;
    }

    public static ValidationResult error(StatusCode statusCode) {
        return error(statusCode, null);
    }

    public static ValidationResult error(StatusCode statusCode, List<String> errors) {

        if (statusCode == StatusCode.NO_ERROR) {
            throw new IllegalArgumentException("Status code cannot be " + StatusCode.NO_ERROR);
        }
        return new ValidationResult(statusCode, errors);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public List<String> getErrors() {
        if (errors != null) {
            // Callers get a read-only view, and a null list reads as empty.
            return Collections.unmodifiableList(errors);
        } else {
            return Collections.emptyList();
        }
    }

    public boolean isError() {
        // An identity check is enough because only the shared instance is built with NO_ERROR.
        return VALIDATION_RESULT_NO_ERROR != this;
    }

    @Override
    public String toString() {
        return "ValidationResult [statusCode=" + statusCode + ", errors=" + errors + "]";
    }

}
