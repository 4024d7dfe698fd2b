package com.pellelio.mplugin.testmodule;

import java.util.List;

/**
 * The server's answer to GET /api/sound_group/collectList: one page of collected groups.
 */
public class GetGroupRes {
    private List<DataDTO> data;

    public List<DataDTO> getData() {
        return data;
    }

    public static class DataDTO {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
