package com.tornevex.ketoscanmini.Backend;

/**
 * The Class ApiModel.
 * </p>
 * API 호출 결과를 파싱하기 위한 일반적인 구조입니다.
 */
public class ApiModel<T> {
    /**
     * Gson fills these fields by name. Any field missing from the response stays null.
     */
    public String error;
    public Boolean success;
    public T data;
    public String latest_trigger_time;
    public String countryversion;
}
