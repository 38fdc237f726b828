/*
 * Abstract base for the media browser service, adding a static entry point that returns a builder
 * holding a new empty Bundle.
 */
package com.melnodex.tuanzhang.base.mediabrowser;

import android.os.Bundle;

public abstract class IMediaBrowserService implements IIMediaBrowserService {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

    }


}
