package com.garladex.rewardclub.components;

/**
 * A detail-row input of the SO-scan form, as getSoscanformdetail describes it.
 */
public class DetailField {
    public String name;
    public String label;
    public String labelEn;
    /** "Free Text", "Number", "Tanggal", "Dropdown" or "QR Code". */
    public String type;
    /** "1" when the input must be filled. */
    public String isRequired;
    /** Contains "1" when the input is shown. */
    public String isVisible;
    /** "1" marks the quantity, "2" the price. */
    public String fieldMapping;
    public int position;
}
