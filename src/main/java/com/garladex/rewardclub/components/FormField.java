/*
 * Holds one head input of the SO-scan form as plain public fields. The flags are kept as the
 * server's strings rather than booleans, so callers compare text.
 */
package com.garladex.rewardclub.components;

/**
 * A head input of the SO-scan form, as getSoscanform describes it.
 */
public class FormField {
    public String name;
    public String label;
    public String labelEn;
    /** "Free Text", "Number", "Tanggal", "Dropdown" or "QR Code". */
    public String type;
    /** "1" when the input must be filled. */
    public String isRequired;
    /** Contains "1" when the input is shown. */
    public String isVisible;
    /** "2" marks the hidden total. */
    public String fieldMapping;
    public int position;
}
