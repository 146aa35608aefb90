/*
 * Holds one item's stock-count data: 9 text values and 12 numeric values, all private and reached
 * only through getters and setters. The constructor sets every field except quantity, which stays
 * 0.0 until setQuantity is called. Values are stored exactly as given, with no range or
 * consistency checks between fields such as prices and conversion factors. toString prints only a
 * short label made from id and name.
 */
package com.miritix.ecommerce.elements;

public class ItemOpname{
    /**
     * Unlike Item, these fields are private, so outside code can change them only through the
     * setters.
     */
    private String id;
    private String name;
    private String code;
    private String unitPurchase;
    private String unitSale;
    private String unit;
    private String serial;
    private String idWarehouse;
    private String type;
    /**
     * Numeric fields are primitive doubles, so none can be null. An unset one reads 0.0, and NaN
     * or negative values are stored unchanged.
     */
    private double inventory;
    private double serialNumber;
    private double serialLength;
    private double tax;
    private double pricePurchase;
    private double conversionPurchase;
    private double priceSale;
    private double conversionSale;
    private double serialDateStart;
    private double batch;
    private double noteAddition;
    /**
     * Not a constructor parameter, so it stays 0.0 after construction until setQuantity assigns
     * it.
     */
    private double quantity;

    /**
     * Takes the nine String fields, then eleven doubles, each bound by position. Swapping two
     * same-typed arguments, for example priceSale and pricePurchase, still compiles and stores
     * them in the wrong fields.
     */
    public ItemOpname(String id, String name, String code, String unitPurchase, String unitSale, String unit, String serial, String idWarehouse, String type,  double inventory, double serialNumber, double serialLength, double tax, double pricePurchase, double conversionPurchase, double priceSale, double conversionSale, double serialDateStart, double batch, double noteAddition) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.unitPurchase = unitPurchase;
        this.unitSale = unitSale;
        this.unit = unit;
        this.serial = serial;
        this.idWarehouse = idWarehouse;
        this.type = type;
        this.inventory = inventory;
        this.serialNumber = serialNumber;
        this.serialLength = serialLength;
        this.tax = tax;
        this.pricePurchase = pricePurchase;
        this.conversionPurchase = conversionPurchase;
        this.priceSale = priceSale;
        this.conversionSale = conversionSale;
        this.serialDateStart = serialDateStart;
        this.batch = batch;
        // The last constructor assignment. quantity is skipped, so it keeps Java's default of 0.0.
        this.noteAddition= noteAddition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUnitPurchase() {
        return unitPurchase;
    }

    public void setUnitPurchase(String unitPurchase) {
        this.unitPurchase = unitPurchase;
    }

    public String getUnitSale() {
        return unitSale;
    }

    public void setUnitSale(String unitSale) {
        this.unitSale = unitSale;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIdWarehouse() {
        return idWarehouse;
    }

    public void setIdWarehouse(String idWarehouse) {
        this.idWarehouse = idWarehouse;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getInventory() {
        return inventory;
    }

    public void setInventory(double inventory) {
        this.inventory = inventory;
    }

    public double getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(double serialNumber) {
        this.serialNumber = serialNumber;
    }

    public double getSerialLength() {
        return serialLength;
    }

    public void setSerialLength(double serialLength) {
        this.serialLength = serialLength;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getPricePurchase() {
        return pricePurchase;
    }

    public void setPricePurchase(double pricePurchase) {
        this.pricePurchase = pricePurchase;
    }

    public double getConversionPurchase() {
        return conversionPurchase;
    }

    public void setConversionPurchase(double conversionPurchase) {
        this.conversionPurchase = conversionPurchase;
    }

    public double getPriceSale() {
        return priceSale;
    }

    public void setPriceSale(double priceSale) {
        this.priceSale = priceSale;
    }

    public double getConversionSale() {
        return conversionSale;
    }

    public void setConversionSale(double conversionSale) {
        this.conversionSale = conversionSale;
    }

    public double getSerialDateStart() {
        return serialDateStart;
    }

    public void setSerialDateStart(double serialDateStart) {
        this.serialDateStart = serialDateStart;
    }

    public double getBatch() {
        return batch;
    }

    public void setBatch(double batch) {
        this.batch = batch;
    }

    public double getNoteAddition() {
        return noteAddition;
    }

    public void setNoteAddition(double noteAddition) {
        this.noteAddition = noteAddition;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * The only way to give quantity a value other than 0.0. The argument is stored without any
     * bounds check.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // Prints the id value after the "Code:" label, and the code field is not printed at all.
        // For example, id "A1" and name "Pen" give "Opname", a newline, then "Code:A1,Name:Pen". A
        // null id or name prints as "null".
        return "Opname"+"\n"+
                "Code:"+id+",Name:"+name;
    }
}
