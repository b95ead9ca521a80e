/* Stand-in for the Bitbucket API: the settings of a topic (message type, deduplication of pending messages). */
package com.atlassian.bitbucket.topic;

public final class TopicSettings<T> {
    private final Class<T> messageType;
    private final boolean dedupePendingMessages;

    private TopicSettings(Class<T> messageType, boolean dedupePendingMessages) {
        this.messageType = messageType;
        this.dedupePendingMessages = dedupePendingMessages;
    }

    public static <T> Builder<T> builder(Class<T> messageType) {
        return new Builder<>(messageType);
    }

    @Override
    public String toString() {
        return messageType.getSimpleName() + (dedupePendingMessages ? ", pending messages deduplicated" : "");
    }

    public static final class Builder<T> {
        private final Class<T> messageType;
        private boolean dedupePendingMessages;

        private Builder(Class<T> messageType) {
            this.messageType = messageType;
        }

        public Builder<T> dedupePendingMessages(boolean dedupe) {
            this.dedupePendingMessages = dedupe;
            return this;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>(messageType, dedupePendingMessages);
        }
    }
}
