/*
 * Enumerates data categories whose toString returns a lowercase key, for example STEPCOUNT prints
 * "stepcount".
 */
package velverix.model;

public enum DataCategory{
    GENDER("gender"),
    HEIGHT("height"),
    WEIGHT("weight"),
    INTEREST("interest"),
    ACTIVITY("activity"),

    LOCATION("location"),
    TIME("time"),
    STEPCOUNT("stepcount"),
    EVENTS("events"),

    VARIABLES("variables");

    private final String key;
    DataCategory(String key) {
        this.key = key;
    }

    @Override public String toString() { return key; }
}
