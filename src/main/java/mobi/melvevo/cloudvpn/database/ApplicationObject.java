/*
 * Carries one row of the application table. The id and package name are fixed once the object is
 * built, while the country code and name can be changed through setters before the object goes
 * back to ApplicationHelper.updateApp. Being Serializable lets it travel inside an Intent or a
 * Bundle.
 */
package mobi.melvevo.cloudvpn.database;

import java.io.Serializable;

/**
 * A saved pair of an app and the location it is opened through.
 */
public class ApplicationObject implements Serializable {
    private final long id;
    private final String packageName;
    private String countryShort;
    private String countryLong;

    public ApplicationObject(long id, String packageName, String countryShort, String countryLong) {
        this.id = id;
        this.packageName = packageName;
        this.countryShort = countryShort;
        this.countryLong = countryLong;
    }

    public long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }
}
