package com.tornevex.ketoscanmini.util;

/**
 * Search by sound for the friend filter: the query matches when it occurs in the value, ignoring
 * case, where a Korean initial consonant in the query (e.g. a typed initial of each syllable)
 * also matches any syllable that starts with it.
 */
public class SoundSearcher {

    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    // initial consonants in the order of the Hangul syllable block
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    public static boolean matchString(String value, String query) {
        int length = query.length();
        for (int start = 0; start + length <= value.length(); start++) {
            int i = 0;
            while (i < length && matchChar(value.charAt(start + i), query.charAt(i))) {
                i++;
            }
            if (i == length) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchChar(char v, char q) {
        if (INITIALS.indexOf(q) >= 0 && v >= HANGUL_BEGIN && v <= HANGUL_END) {
            return INITIALS.charAt((v - HANGUL_BEGIN) / (21 * 28)) == q;
        }
        return Character.toLowerCase(v) == Character.toLowerCase(q);
    }
}
