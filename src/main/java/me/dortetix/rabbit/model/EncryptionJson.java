package me.dortetix.rabbit.model;

/**
 * A line source's answer: code 0 means success, and data is the encrypted line list in hex.
 */
public class EncryptionJson {

    /**
     * Named as the keys of the answer JSON, code and data.
     */
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
