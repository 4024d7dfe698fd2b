/*
 * Mutable holder for one voice model. The five-argument constructors build grid entries: one sets
 * the active flag, the other sets the rate text. The no-argument constructor starts an empty
 * record that is filled only through setters. Only id, active, voiceHeight, rate_fun, hasChange
 * and outputFile have setters. imageResource, name, urlFile and change_rate can be set only
 * through a constructor.
 */
package com.pellelio.mplugin.testmodule;

/**
 * One entry of the voice-model grid, or a per-model setting kept by change(). imageResource is an
 * http(s) URL or a drawable id written as a decimal string. outputFile is the recording (original
 * voice) or the converted file of this model.
 */
public class SoundItemModel {
    private int id;
    private String imageResource;
    private String name;
    /**
     * Drives the row highlight in SoundGridAdapter, which keeps at most one entry true.
     */
    private boolean active;
    private String urlFile;
    /**
     * Kept as text exactly as received and not parsed here.
     */
    private String change_rate;
    private String voiceHeight;
    private String rate_fun;
    /**
     * A plain flag stored for callers; nothing in this class reads it.
     */
    private boolean hasChange;
    private String outputFile;

    /**
     * Every field starts out null, false or 0. Without a constructor argument, imageResource,
     * name, urlFile and change_rate can never be set, so they stay null.
     */
    public SoundItemModel() {
    }

    /**
     * Leaves change_rate, voiceHeight, rate_fun and outputFile null.
     */
    public SoundItemModel(int id, String imageResource, String name, boolean active, String urlFile) {
        this.id = id;
        this.imageResource = imageResource;
        this.name = name;
        this.active = active;
        this.urlFile = urlFile;
    }

    /**
     * Leaves active false, so an entry built this way starts unselected.
     */
    public SoundItemModel(int id, String imageResource, String name, String urlFile, String change_rate) {
        this.id = id;
        this.imageResource = imageResource;
        this.name = name;
        this.urlFile = urlFile;
        this.change_rate = change_rate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageResource() {
        return imageResource;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUrlFile() {
        return urlFile;
    }

    public String getChange_rate() {
        return change_rate;
    }

    public String getVoiceHeight() {
        return voiceHeight;
    }

    public void setVoiceHeight(String voiceHeight) {
        this.voiceHeight = voiceHeight;
    }

    public String getRate_fun() {
        return rate_fun;
    }

    public void setRate_fun(String rate_fun) {
        this.rate_fun = rate_fun;
    }

    public boolean getHasChange() {
        return hasChange;
    }

    public void setHasChange(boolean hasChange) {
        this.hasChange = hasChange;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }
}
