/*
 * Holds one parsed reply of the government-information call: a status, a message and a list of
 * entries. Each entry has an id, title, content, timestamp and link. Initialized fields keep their
 * defaults when keys are missing; message stays null. Content compares by value across all five
 * fields, and hashCode mixes the same five.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the government-information list.
 */
public class GovDataBean {

    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    /**
     * Unannotated like the entry fields, so Gson's default naming reads it from the "content" key.
     * A JSON null leaves it null.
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

    /**
     * title, content, datetime and url carry no annotation and map to JSON keys with exactly
     * these names.
     */
    public static class Content {

        /**
         * Unannotated, so it is read from an "id" key; when the key is missing it stays 0.
         */
        private int id;

        private String title = "";

        private String content = "";

        /**
         * "yyyy-MM-dd HH:mm:ss".
         */
        private String datetime = "";

        /**
         * A value longer than one character is opened in a browser tab.
         */
        private String url = "";

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // Example: the same id with an edited title compares unequal, so an entry whose text
            // changed is not treated as unchanged.
            return id == that.id
                    && Objects.equals(title, that.title)
                    && Objects.equals(content, that.content)
                    && Objects.equals(datetime, that.datetime)
                    && Objects.equals(url, that.url);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal entries hash alike.
            return Objects.hash(id, title, content, datetime, url);
        }
    }
}
