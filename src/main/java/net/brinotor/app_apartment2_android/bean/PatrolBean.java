/*
 * Holds one parsed reply of the patrol checkpoint call: a status, a message and a list of
 * checkpoints. Each checkpoint has an id, a name, a patrolled flag and a last patrol time.
 * Initialized fields keep their defaults when keys are missing; message stays null. Content
 * compares by value over all four fields, and hashCode uses the same four.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the patrol checkpoint list.
 */
public class PatrolBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Has no annotation, so Gson reads it from the "content" key. A JSON null leaves it null.
     */
    private List<Content> content = new ArrayList<>();

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public List<Content> getContent() {
        return content;
    }

    public static class Content {

        /**
         * Stays 0 when the key is missing from the JSON.
         */
        @SerializedName("patrol_id")
        private int patrolId;

        @SerializedName("patrol_name")
        private String patrolName = "";

        /**
         * "T" when the checkpoint has been patrolled.
         */
        @SerializedName("patrol_status")
        private String patrolStatus = "";

        /**
         * Kept as the server's text; nothing here parses it.
         */
        @SerializedName("patrol_last_time")
        private String patrolLastTime = "";

        public void setPatrolId(int patrolId) {
            this.patrolId = patrolId;
        }

        public int getPatrolId() {
            return patrolId;
        }

        public void setPatrolName(String patrolName) {
            this.patrolName = patrolName;
        }

        public String getPatrolName() {
            return patrolName;
        }

        public void setPatrolStatus(String patrolStatus) {
            this.patrolStatus = patrolStatus;
        }

        public String getPatrolStatus() {
            return patrolStatus;
        }

        public void setPatrolLastTime(String patrolLastTime) {
            this.patrolLastTime = patrolLastTime;
        }

        public String getPatrolLastTime() {
            return patrolLastTime;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Example: checkpoint 5 before and after being patrolled differs in patrolStatus and
            // patrolLastTime, so the two compare unequal.
            return patrolId == that.patrolId
                    && Objects.equals(patrolName, that.patrolName)
                    && Objects.equals(patrolStatus, that.patrolStatus)
                    && Objects.equals(patrolLastTime, that.patrolLastTime);
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, so equal checkpoints hash alike.
            return Objects.hash(patrolId, patrolName, patrolStatus, patrolLastTime);
        }
    }
}
