/*
 * Abstract contract for login backends, generic over the LoginPacket type they produce. Four
 * methods report through Retrofit callbacks, and the second login overload returns the packet
 * directly instead.
 */
package ata.apekit.auth;

import ata.apekit.requests.CreateAccountRequest;
import ata.apekit.requests.CreateUserRequest;
import ata.apekit.requests.LoginRequestFactory;
import ata.apekit.resources.LoginPacket;

import retrofit.Callback;

public abstract class AuthWrapper<T extends LoginPacket> {
    public abstract void login(LoginRequestFactory.LoginRequest loginRequest, Callback<T> callback);
    public abstract void createAccount(CreateAccountRequest createAccountRequest, final Callback<T> callback);
    public abstract void createUser(CreateUserRequest createUserRequest, final Callback<T> callback);
    public abstract void resumeConnection(Callback<T> callback);
    public abstract T login(LoginRequestFactory.LoginRequest loginRequest);
}
