/*
 * Holds one page of collected sounds, each with an id, a name and a playable URL. toString renders
 * the page for logging, for example GetSoundRes{data=[{id=3, name=rain, soundUrl=…}]}.
 */
package com.pellelio.mplugin.testmodule;

import java.util.List;

/**
 * The server's answer to GET /api/sound/collectList: one page of collected sounds.
 */
public class GetSoundRes {
    private List<DataDTO> data;

    public List<DataDTO> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GetSoundRes{data=" + data + "}";
    }

    public static class DataDTO {
        private int id;
        private String name;
        private String soundUrl;

        public String getName() {
            return name;
        }

        public String getSoundUrl() {
            return soundUrl;
        }

        @Override
        public String toString() {
            // Each entry prints as {id=…, name=…, soundUrl=…} inside the list's own brackets.
            return "{id=" + id + ", name=" + name + ", soundUrl=" + soundUrl + "}";
        }
    }
}
