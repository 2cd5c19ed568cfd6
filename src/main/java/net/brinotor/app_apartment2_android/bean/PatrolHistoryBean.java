/*
 * Holds one parsed reply of the patrol history call: a status, a message and a list of records.
 * Each record names who patrolled, which checkpoint and when. Initialized fields keep their
 * defaults when keys are missing; message stays null. Records have no id, so equality and hashing
 * rest on the three strings alone.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the patrol history list.
 */
public class PatrolHistoryBean {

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

        @SerializedName("man_name")
        private String manName = "";

        @SerializedName("patrol_name")
        private String patrolName = "";

        /**
         * Kept as text; records are neither parsed nor sorted here.
         */
        @SerializedName("patrol_time")
        private String patrolTime = "";

        public void setManName(String manName) {
            this.manName = manName;
        }

        public String getManName() {
            return manName;
        }

        public void setPatrolName(String patrolName) {
            this.patrolName = patrolName;
        }

        public String getPatrolName() {
            return patrolName;
        }

        public void setPatrolTime(String patrolTime) {
            this.patrolTime = patrolTime;
        }

        public String getPatrolTime() {
            return patrolTime;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Example: two records with the same person, checkpoint and time text compare equal,
            // even if the server sent them as separate entries.
            return Objects.equals(manName, that.manName)
                    && Objects.equals(patrolName, that.patrolName)
                    && Objects.equals(patrolTime, that.patrolTime);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal records hash alike.
            return Objects.hash(manName, patrolName, patrolTime);
        }
    }
}
