// Stand-in for the OpenTok SDK's Stream: one participant's published audio, with the subscribers that receive it.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;

public class Stream {
    private final Connection connection;
    boolean audio;
    final List<SubscriberKit> subscribers = new ArrayList<>();

    Stream(Connection connection, boolean audio) {
        this.connection = connection;
        this.audio = audio;
    }

    public Connection getConnection() { return connection; }
    public boolean hasAudio() { return audio; }
}
