package com.pelratra.studio.gifmaker.process;

/**
 * Receives the results that MediaCache hands on. MainActivity sets none, so MediaCache holds no
 * router while the main screen is shown.
 */
public interface ResultRouter {
}
