/*
 * Callbacks reporting that an integration's ad of a given AdType was displayed or closed.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.Advertising.AdType;

public interface AdListener {
    void adDisplayed(String integration, AdType adType);

    void adClosed(String integration, AdType adType);
}
