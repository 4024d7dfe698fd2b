package com.pellelio.mplugin.testmodule;

import java.util.List;

/**
 * The server's answer to GET /api/sound_model/list: the voice models.
 */
public class GetSoundModelsRes {
    private List<DataDTO> data;

    public List<DataDTO> getData() {
        return data;
    }

    /**
     * model is the key that the check call takes as modelid; url_file is the sample to preview;
     * change_rate (an int as text) and rate_fun ("0" or not) steer the automatic rate.
     */
    public static class DataDTO {
        private int id;
        private String cover_image;
        private String name;
        private String url_file;
        private String change_rate;
        private String model;
        private String rate_fun;

        public int getId() {
            return id;
        }

        public String getCover_image() {
            return cover_image;
        }

        public String getName() {
            return name;
        }

        public String getUrl_file() {
            return url_file;
        }

        public String getChange_rate() {
            return change_rate;
        }

        public String getModel() {
            return model;
        }

        public String getRate_fun() {
            return rate_fun;
        }
    }
}
