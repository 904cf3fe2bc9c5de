/*
 * Declares an empty interface with no methods in the zoom package.
 */
package com.pelratra.studio.gifmaker.view.zoom;

public interface ZoomEventListener {
}
