/*
 * Holds one account photo: its source, pixel size, raw image bytes and owning account id. Only the
 * bytes can be replaced after construction, and the array is stored and returned as given, so
 * callers share it.
 */
package com.welsavik.bizphone.core.account;

public class HoiioAccountPhoto {

    private String src;
    private int width, height;
    private byte[] data;
    private String accountId;

    public HoiioAccountPhoto(String src, int width, int height, byte[] data, String accountId) {
        this.src = src;
        this.width = width;
        this.height = height;
        this.data = data;
        this.accountId = accountId;
    }

    public String getSrc() {
        return src;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
