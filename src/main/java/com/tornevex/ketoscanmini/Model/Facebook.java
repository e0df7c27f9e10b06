/*
 * Public fields carry one Facebook login's id, token, profile image, name and contact details, and
 * CODE labels the provider.
 */
package com.tornevex.ketoscanmini.Model;

public class Facebook {
    public static final String CODE = "Facebook";
    public String id;
    public String token;
    public String imageUrl;
    public String name;
    public String email;
    public String phone;
}
