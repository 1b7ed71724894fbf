/*
 * Wraps one event type in an immutable event object. EventType is a closed set of four shared
 * instances, each carrying an int ordinal, so instances can be compared by reference.
 */
package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a control event.
 */
public class ControlEvent extends Entity {

    public static class EventType {

        public static final EventType Unknown = new EventType(0);
        public static final EventType UserInteractionCompleted = new EventType(1);
        public static final EventType UserInteractionCompletedUnauthorized = new EventType(2);
        public static final EventType UserInteractionCompletedWithError = new EventType(3);

        private final int ordinal;

        private EventType(int ordinal) {
            this.ordinal = ordinal;
        }

        public int ordinal() {
            return this.ordinal;
        }

        /**
         * Maps 0 to 3 back to the matching shared instance; for example, 2 gives
         * UserInteractionCompletedUnauthorized. Any other index yields null rather than Unknown,
         * so callers must check the result.
         */
        public static EventType getByOrdinal(int index) {
            switch (index) {
                case 0:
                    return Unknown;
                case 1:
                    return UserInteractionCompleted;
                case 2:
                    return UserInteractionCompletedUnauthorized;
                case 3:
                    return UserInteractionCompletedWithError;
            }

            return null;
        }
    }

    private final EventType eventType;

    public ControlEvent(EventType eventType) {

        this.eventType = eventType;
    }

    public EventType getEventType() {
        return this.eventType;
    }
}
