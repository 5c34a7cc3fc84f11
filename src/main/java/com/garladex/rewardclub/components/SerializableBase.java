/*
 * Marker base class for Serializable objects, with a fixed serialVersionUID.
 */
package com.garladex.rewardclub.components;

import java.io.Serializable;

/**
 * Base of the objects that screens keep in their saved instance state.
 */
public class SerializableBase implements Serializable {
    private static final long serialVersionUID = 1L;
}
