package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.util.StringUtil;

public class ValidationResult {
    /**
     * Stays -1 until set, which is neither active nor inactive, so isUsable returns false.
     */
    private int status = -1;
    private String info = null;
    private String message = null;

    /**
     * Creates a new ValidationResult object.
     */
    public ValidationResult() {
    }

    /**
     * @param info String
     */
    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * @param status int
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param message String
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Whether the status is 1, 2 or 6.
     *
     * @return boolean
     */
    public boolean isActive() {
        boolean activeType = status == 1 || status == 2 || status == 6;
        return activeType;
    }

    /**
     * Whether the status is 4 or 7.
     *
     * @return boolean
     */
    public boolean isInactive() {
        boolean inactiveType = status == 4 || status == 7;
        return inactiveType;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Fields joined by "^"; an empty info becomes "Unknown" and an empty message a default
        // text, e.g. "Unknown^-1^License key is invalid ".
        sb.append((StringUtil.isEmpty(info)) ? "Unknown" : info).append("^").append(this.status).
        append("^").append(StringUtil.isEmpty(message) ? "License key is invalid " : message);
        return sb.toString();
    }

    /**
     * @return boolean
     */
    public boolean isUsable() {
        return isActive() || isInactive();
    }

}
