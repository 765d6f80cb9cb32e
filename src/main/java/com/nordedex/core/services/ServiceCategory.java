/*
 * Three fixed category constants; the private constructor blocks other instances, so categories
 * compare by reference and toString gives their label.
 */
package com.nordedex.core.services;

public class ServiceCategory {

    public static final ServiceCategory configurableFields = new ServiceCategory("configurable fields");

    public static final ServiceCategory networkSettings = new ServiceCategory("network settings");

    public static final ServiceCategory serverSettings = new ServiceCategory("server setting");

    private String label;

    private ServiceCategory(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
