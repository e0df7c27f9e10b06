/*
 * Carries a nickname and a telephone string, with no accessors declared.
 */
package com.tornevex.ketoscanmini.Model.Request;

public class FindEmailRequest {
    String nickname;
    String telephone;
}
