package com.pellelio.mplugin.testmodule;

/**
 * The server's answer to POST /api/sound_model/check: the URL to post the conversion to, or an
 * empty URL and a msg that says why not.
 */
public class GetCheckRes {
    private int code;
    private String msg;
    private DataDTO data;

    public String getMsg() {
        return msg;
    }

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
