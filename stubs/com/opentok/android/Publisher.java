// Stand-in for the OpenTok SDK's Publisher: the PublisherKit that its Builder makes.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public static class Builder {
        public Builder(Context context) {}
        public Publisher build() { return new Publisher(); }
    }
}
