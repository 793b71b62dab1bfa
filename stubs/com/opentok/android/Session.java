// Stand-in for the OpenTok SDK's Session and for the Vonage video service: the Sessions of one session id in this
// JVM are the participants of one room. A token is the participant's data (the user JSON) in base64. Callbacks
// come later, on the main looper, as the SDK's do.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Consumer;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onError(Session session, OpentokError error);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener { void onSignalReceived(Session session, String type, String data, Connection connection); }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored in this stub, unlike the OpenTok SDK, which uses the
         * key to reach the session on the service.
         */
        public Builder(Context context, String apiKey, String sessionId) { this.sessionId = sessionId; }
        public Session build() { return new Session(sessionId); }
    }

    private static final Map<String, List<Session>> rooms = new HashMap<>();
    private final List<Session> room;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private Connection connection;

    private Session(String sessionId) { room = rooms.computeIfAbsent(sessionId, id -> new ArrayList<>()); }

    /** A callback for a listener, later on the main looper; a listener not set gets nothing. */
    static <L> void later(L listener, Consumer<L> callback) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(listener));
        }
    }

    public void setSessionListener(SessionListener listener) { sessionListener = listener; }
    public void setConnectionListener(ConnectionListener listener) { connectionListener = listener; }
    public void setSignalListener(SignalListener listener) { signalListener = listener; }
    public Connection getConnection() { return connection; }

    public void connect(String token) {
        String data;
        try {
            data = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            later(sessionListener, l -> l.onError(this, new OpentokError("Invalid token: " + e.getMessage())));
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            connection = new Connection(UUID.randomUUID().toString(), data);
            later(sessionListener, l -> l.onConnected(this));
            for (Session other : room) {
                later(connectionListener, l -> l.onConnectionCreated(this, other.connection));
                later(other.connectionListener, l -> l.onConnectionCreated(other, connection));
                for (PublisherKit publisher : other.publishers) {
                    later(sessionListener, l -> l.onStreamReceived(this, publisher.stream));
                }
            }
            room.add(this);
        });
    }

    public void disconnect() {
        if (!room.contains(this)) { return; }
        for (PublisherKit publisher : new ArrayList<>(publishers)) { drop(publisher); }
        for (SubscriberKit subscriber : subscribers) { subscriber.getStream().subscribers.remove(subscriber); }
        subscribers.clear();
        room.remove(this);
        Connection gone = connection;
        connection = null;
        for (Session other : room) { later(other.connectionListener, l -> l.onConnectionDestroyed(other, gone)); }
        later(sessionListener, l -> l.onDisconnected(this));
    }

    public void publish(PublisherKit publisher) {
        if (connection == null) {
            later(publisher.listener, l -> l.onError(publisher, new OpentokError("Session is not connected")));
            return;
        }
        Stream stream = new Stream(connection, publisher.getPublishAudio());
        publisher.stream = stream;
        publishers.add(publisher);
        later(publisher.listener, l -> l.onStreamCreated(publisher, stream));
        for (Session other : room) { if (other != this) later(other.sessionListener, l -> l.onStreamReceived(other, stream)); }
    }

    public void unpublish(PublisherKit publisher) {
        if (publishers.contains(publisher)) {
            Stream stream = drop(publisher);
            later(publisher.listener, l -> l.onStreamDestroyed(publisher, stream));
        }
    }

    /** Takes a publisher's stream out of the room. */
    private Stream drop(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publisher.stream = null;
        publishers.remove(publisher);
        for (Session other : room) { if (other != this) later(other.sessionListener, l -> l.onStreamDropped(other, stream)); }
        return stream;
    }

    public void subscribe(SubscriberKit subscriber) {
        Stream stream = subscriber.getStream();
        if (room.stream().anyMatch(s -> s.publishers.stream().anyMatch(p -> p.stream == stream))) {
            stream.subscribers.add(subscriber);
            subscribers.add(subscriber);
            later(subscriber.subscriberListener, l -> l.onConnected(subscriber));
        } else {
            later(subscriber.subscriberListener, l -> l.onError(subscriber, new OpentokError("Stream is not in the room")));
        }
    }

    /** How a moderator's app signals: every session in the room receives it. */
    public void sendSignal(String type, String data) {
        for (Session session : room) { later(session.signalListener, l -> l.onSignalReceived(session, type, data, connection)); }
    }
}
