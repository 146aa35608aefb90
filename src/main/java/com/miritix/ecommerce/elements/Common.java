package com.miritix.ecommerce.elements;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder shared by notifications, sites, couriers, provinces, cities and shipping costs.
 * Every value is kept as given; null is allowed for any of them.
 */
public class Common {
    String id;
    String name;
    String description;
    String imageUrl;
    String url;
    String code;
    String time;
    String stringJson;

    public Common(String id, String name, String description, String imageUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStringJson() {
        return stringJson;
    }

    public void setStringJson(String stringJson) {
        this.stringJson = stringJson;
    }

    /**
     * JSON text of id, name, description and image_url (null values are left out): the Shipping
     * screen stores its chosen courier, province, city and price by parsing it.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("description", description);
            json.put("image_url", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
