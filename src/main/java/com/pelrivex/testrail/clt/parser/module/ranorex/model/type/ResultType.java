package com.pelrivex.testrail.clt.parser.module.ranorex.model.type;

/**
 * Ids are not in declaration order, and IGNORED uses -1.
 */
public enum ResultType {

    SUCCESS(1L, "Success"),
    FAILED(5L, "Failed"),
    IGNORED(-1L, "Ignored"),
    PENDING(2L, "Pending"),
    ACTIVE(3L, "Active");

    private final Long id;
    private final String name;

    private ResultType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getValue() {
        return this.id;
    }

    public String getTitle() {
        return this.name;
    }

    /**
     * Finds the ResultType by id value
     *
     * @param value - the id value
     * @return the ResultType, instance of this enum
     */
    public static ResultType fromLong(Long value) {
        for (ResultType status : ResultType.values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }

        throw new IllegalArgumentException("Wrong status value:" + value);
    }

    /**
     * Finds the ResultType by title value, ignoring case
     *
     * @param value - the title value
     * @return the ResultType, instance of this enum
     */
    public static ResultType fromString(String value) {
        for (ResultType status : ResultType.values()) {
            if (status.getTitle().equalsIgnoreCase(value)) {
                return status;
            }
        }

        throw new IllegalArgumentException("Wrong status value:" + value);
    }
}
