package com.pelrivex.testrail.clt.api.model.type;

/**
 * The enum representation of status
 */
public enum CaseStatus {

    /**
     * SKIPPED is the only negative id. Callers filter it out before submitting, so it never
     * reaches the server as a result status.
     */
    SKIPPED(-1, "skipped"),
    PASSED(1, "passed"),
    UNDEFINED(2, "undefined"),
    UNTESTED(3, "untested"),
    PENDING(4, "pending"),
    FAILED(5, "failed");

    private final int id;
    private final String title;

    CaseStatus(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return the id of the represented status
     */
    public int getValue() {
        return id;
    }

    /**
     * @return the string representation of the status
     */
    public String getTitle() {
        return title;
    }

    /**
     * Finds CaseStatus by status id
     *
     * @param value status id
     * @return CaseStatus enum
     */
    public static CaseStatus fromLong(Long value) {
        for (CaseStatus status : CaseStatus.values()) {
            // The Long is unboxed for this comparison, so a null value throws NullPointerException
            // rather than reaching the exception below.
            if (status.getValue() == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Wrong status value:" + value);
    }

    /**
     * Finds CaseStatus by status title
     *
     * @param value status title
     * @return CaseStatus enum
     */
    public static CaseStatus fromString(String value) {
        for (CaseStatus status : CaseStatus.values()) {
            // Matching ignores case, so "PASSED" and "passed" both resolve. A null title matches
            // nothing and ends in the exception.
            if (status.getTitle().equalsIgnoreCase(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Wrong status value:" + value);
    }


}
