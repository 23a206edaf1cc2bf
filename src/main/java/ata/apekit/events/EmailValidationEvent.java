/*
 * Carries an email validation outcome in one of two shapes: a result with its Response, or a
 * RetrofitError. Each constructor sets the other shape's fields to null, so a non-null error marks
 * failure.
 */
package ata.apekit.events;

import ata.apekit.resources.EmailValidation;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailValidationEvent {
    public EmailValidationEvent(EmailValidation result, Response response) {
        this.result = result;
        this.response = response;
        this.error = null;
    }

    public EmailValidationEvent(RetrofitError error) {
        this.result = null;
        this.response = null;
        this.error = error;
    }

    public final EmailValidation result;
    public final Response response;
    public final RetrofitError error;
}
