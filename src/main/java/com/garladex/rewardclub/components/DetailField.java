package com.garladex.rewardclub.components;

/**
 * A detail-row input of the SO-scan form, as getSoscanformdetail describes it. It has the head
 * input's fields; its fieldMapping "1" marks the quantity and "2" the price.
 */
public class DetailField extends FormField {
}
