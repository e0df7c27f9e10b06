/*
 * Lists six providers, and each constant holds its name as a string that getProviderString
 * returns.
 */
package com.tornevex.ketoscanmini.Enum;

public enum ProviderType {
    Normal("Normal"),
    Facebook("Facebook"),
    Google("Google"),
    Guest("Guest"),
    Naver("Naver"),
    Kakao("Kakao");

    private static final String _Normal = "Normal";
    private static final String _Facebook = "Facebook";
    private static final String _Google = "Google";
    private static final String _Guest = "Guest";
    private static final String _Naver = "Naver";
    private static final String _Kakao = "Kakao";

    private String type;

    /**
     * Matches the given name against the six private strings and stores that string. A name that
     * matches none falls back to "Normal". Each constant passes its own name, so Kakao yields
     * "Kakao".
     */
    private ProviderType(String providerName)
    {
        if (providerName.equals(_Normal))
            this.type = _Normal;
        else if (providerName.equals(_Facebook))
            this.type = _Facebook;
        else if (providerName.equals(_Google))
            this.type = _Google;
        else if (providerName.equals(_Guest))
            this.type = _Guest;
        else if (providerName.equals(_Naver))
            this.type = _Naver;
        else if (providerName.equals(_Kakao))
            this.type = _Kakao;
        else
            this.type = _Normal;
    }

    public String getProviderString()
    {
        return type;
    }
}
