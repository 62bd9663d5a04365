/*
 * Holds a user's sign-in details as a value fixed in the constructor and read back only through
 * getters.
 */
package com.veldato.controlmovil.geoposition.webservices.models;

/**
 * The user block that WSUser.postUser sends.
 */
public class User {

    private String email;
    private String phoneNumber;
    private String name;
    private String surname;
    private String digitsToken;

    /**
     * Steps passes an empty surname and a fixed digits token; the five arguments are all strings,
     * so the compiler does not check their order.
     */
    public User(String email, String phoneNumber, String name, String surname, String digitsToken) {
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.surname = surname;
        this.digitsToken = digitsToken;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getDigitsToken() {
        return digitsToken;
    }
}
