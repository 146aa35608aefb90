/*
 * Holds one voucher's six constructor values unchanged, each readable through its getter. The JSON
 * text is the only value set after construction, and it stays null until setStringJson is called.
 */
package com.miritix.ecommerce.elements;

/**
 * Plain holder for one voucher of the voucher list. Dates and value are kept as the server's text.
 */
public class Voucher {
    String id;
    String dateStart;
    String dateEnd;
    String value;
    String note;
    String terms;
    String stringJson;

    /**
     * Nothing is checked or parsed here, so null or empty text passes straight through to the
     * getters.
     */
    public Voucher(String id, String dateStart, String dateEnd, String value, String note, String terms) {
        this.id = id;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.value = value;
        this.note = note;
        this.terms = terms;
    }

    public String getId() {
        return id;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }

    public String getTerms() {
        return terms;
    }

    public String getStringJson() {
        return stringJson;
    }

    public void setStringJson(String stringJson) {
        this.stringJson = stringJson;
    }
}
