package ata.apekit.requests;

/**
 * Body of AuthWrapper.createAccount. No caller fills it in yet.
 */
public class CreateAccountRequest {
}
