/*
 * Holds one snapshot of the current context as plain fields with getters and setters, filled by
 * ContextSdk.getCurrentContext; no setter checks its argument, so unset object fields stay null
 * and the location time stays 0.
 */
package velverix.activitysdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * The current context that ContextSdk.getCurrentContext gathers.
 */
public class ContextData {
    private long locationTime;
    private String locationType;
    private String locationConfidence;
    private String locationProvider;
    private String eventData;
    /**
     * Values of any type keyed by name; the wildcard type lets callers read entries but not add to
     * the map through this reference.
     */
    private Map<String, ?> variablesData;
    /**
     * These three JSON objects are kept by reference, so later edits to an object that was passed
     * in show through the getters.
     */
    private JSONObject deviceMetricsData;
    private JSONObject geoMetricsData;
    private JSONObject profileData;

    public long getLocationTime() { return locationTime; }
    public void setLocationTime(long locationTime) { this.locationTime = locationTime; }

    public String getLocationType() { return locationType; }
    public void setLocationType(String locationType) { this.locationType = locationType; }

    public String getLocationConfidence() { return locationConfidence; }
    public void setLocationConfidence(String locationConfidence) { this.locationConfidence = locationConfidence; }

    public String getLocationProvider() { return locationProvider; }
    public void setLocationProvider(String locationProvider) { this.locationProvider = locationProvider; }

    public String getEventData() { return eventData; }
    public void setEventData(String eventData) { this.eventData = eventData; }

    public Map<String, ?> getVariablesData() { return variablesData; }
    public void setVariablesData(Map<String, ?> variablesData) { this.variablesData = variablesData; }

    public JSONObject getDeviceMetricsData() { return deviceMetricsData; }
    public void setDeviceMetricsData(JSONObject deviceMetricsData) { this.deviceMetricsData = deviceMetricsData; }

    public JSONObject getGeoMetricsData() { return geoMetricsData; }
    public void setGeoMetricsData(JSONObject geoMetricsData) { this.geoMetricsData = geoMetricsData; }

    public JSONObject getProfileData() { return profileData; }
    public void setProfileData(JSONObject profileData) { this.profileData = profileData; }
}
