/*
 * Holds one analytics event: its kind, name and property object, plus the creation time in
 * milliseconds since the epoch, taken when the constructor runs.
 */
package analytics;

import org.json.JSONObject;

public class TrackEvent {
    public  EventType type;
    public  String name;
    public  JSONObject properties;
    public  long timestamp;
    public TrackEvent(EventType type, String name, JSONObject properties) {
        this.type = type;
        this.name = name;
        this.properties = properties;
        this.timestamp = System.currentTimeMillis();
    }



    /**
     * Each kind sets exactly one of its three flags: TRACK the track flag, ACTION the action flag,
     * USER the user flag.
     */
    public enum EventType {
        TRACK("track", true, false, false),
        ACTION("action", false, true, false),
        USER("user", false, false, true);
        private String label;
        private boolean trackFlag;
        private boolean actionFlag;
        private boolean userFlag;

        EventType(String label, boolean trackFlag, boolean actionFlag, boolean userFlag) {
            this.label = label;
            this.trackFlag = trackFlag;
            this.actionFlag = actionFlag;
            this.userFlag = userFlag;
        }

        public boolean isTrackFlag() {
            return trackFlag;
        }

        /**
         * Returns the same flag as isTrackFlag, so only TRACK answers true.
         */
        public boolean isTrackable() {
            return trackFlag;
        }

        public boolean isUserFlag() {
            return userFlag;
        }
    }
}
