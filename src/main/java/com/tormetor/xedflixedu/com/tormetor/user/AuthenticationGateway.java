/*
 * Holds the server paths for account creation and login as string constants.
 */
package com.tormetor.xedflixedu.com.tormetor.user;

public class AuthenticationGateway {
    public static final String SIGN_UP_URI = "/tormetor/user/create";
    public static final String LOGIN_URI = "/tormetor/user/login";
}
