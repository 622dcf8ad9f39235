/*
 * Holds a retcode string and a DataBean with a meeting's duration, start time, summary and list of
 * access numbers. The list is stored and returned as given, so changes made through
 * getAccessNumbers reach the bean. duration is an int that reads 0 when never set, while the other
 * fields read null.
 */
package com.calvovex.videoconference.bean;

import java.util.List;

public class MeetInfo {

    private DataBean data;
    private String retcode;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getRetcode() {
        return retcode;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }

    public static class DataBean {

        private int duration;
        private String startTime;
        private String summary;
        /**
         * May be null when never set, so callers check it before iterating.
         */
        private List<String> accessNumbers;

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public List<String> getAccessNumbers() {
            return accessNumbers;
        }

        public void setAccessNumbers(List<String> accessNumbers) {
            this.accessNumbers = accessNumbers;
        }
    }
}
