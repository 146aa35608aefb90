package com.miritix.ecommerce.elements;

/**
 * Plain holder for a store location, or for a country, province, city, district or sub-district
 * entry of the profile pickers, which only have an id and a name. Every value is kept as given.
 */
public class Location {
    String id;
    String code;
    String name;
    String address;
    String city;
    String imageUrl;
    String stringJson;

    public Location(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The six other arguments are passed empty by the only caller, which sets city and image URL
     * afterwards, and are not kept.
     */
    public Location(String id, String code, String name, String other1, String other2, String other3, String address, String other4, String other5, String other6) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStringJson() {
        return stringJson;
    }

    public void setStringJson(String stringJson) {
        this.stringJson = stringJson;
    }
}
