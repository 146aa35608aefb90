/*
 * Keeps a coupon's five constructor values as given, nulls included; only the id, name and terms
 * can be read back, and the JSON text is attached afterwards through setStringJson.
 */
package com.miritix.ecommerce.elements;

/**
 * Plain holder for one coupon of the coupon list.
 */
public class Coupon {
    String id;
    String name;
    String dateStart;
    String dateEnd;
    String terms;
    String stringJson;

    /**
     * Neither date nor terms is parsed or checked.
     */
    public Coupon(String id, String name, String dateStart, String dateEnd, String terms) {
        this.id = id;
        this.name = name;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.terms = terms;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTerms() {
        return terms;
    }

    public void setStringJson(String stringJson) {
        this.stringJson = stringJson;
    }
}
