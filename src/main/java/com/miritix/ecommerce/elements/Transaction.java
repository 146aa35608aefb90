package com.miritix.ecommerce.elements;

/**
 * Plain holder for one order in the order and history lists. stringJson holds the whole order
 * JSON, from which the lists read the total and the discount.
 */
public class Transaction {
    String id;
    String code;
    String name;
    String total;
    String stringJson;
    String date;
    String status;

    public Transaction(String id, String code, String name, String total, String stringJson, String date, String status) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.total = total;
        this.stringJson = stringJson;
        this.date = date;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getStringJson() {
        return stringJson;
    }

    public String getDate() {
        return date;
    }
}
