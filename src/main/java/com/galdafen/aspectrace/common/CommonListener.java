package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectListener;

/**
 * Listener of the messages common to all aspects. Nothing in this program sends them yet.
 */
public interface CommonListener extends AspectListener {
}
