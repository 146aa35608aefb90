/*
 * Holds one catalog entry as a mutable bag of text values, set partly by the constructor and
 * partly by setters. The constructor fills 18 of the 38 text fields. The other 20 text fields stay
 * null and noCart stays false until a setter is called, so a caller must run those setters before
 * reading them. Every price, stock, quantity and discount value is kept as an unparsed String, so
 * any numeric check or arithmetic is left to the code that reads it. toString dumps every field
 * for logging or debugging.
 */
package com.miritix.ecommerce.elements;

public class Item{
    /**
     * Fields have package-private access, so other classes in this package can read or write them
     * directly without going through the setters below.
     */
    String id;
    String name;
    String code;
    String itemGroup;
    String imageUrl;
    /**
     * Stock, conversion, price, discount, weight, tax and quantity values are stored as text with
     * no parsing. An empty, blank or non-numeric value is accepted here and only fails when some
     * caller converts it.
     */
    String stock;
    String location;
    /**
     * Declared after location but passed to the constructor right after stock, so the
     * constructor's argument order does not match the field order.
     */
    String baseConversionSale;
    String idUser;
    String userName;
    String unitPurchase;
    String currencyPurchase;
    String pricePurchase;
    String discountPurchase;
    String unitSystem;
    String currencySystem;
    String priceSystem;
    String discountSystem;
    String unitSale;
    String currencySale;
    String priceSale;
    String discountSale;
    /**
     * From here to idWishlist, no field is set by the constructor. Each one reads as null until
     * its setter runs.
     */
    String unit;
    String itemNew;
    String weight;
    String note;
    String codeDiscount;
    String idDiscount;
    String discountDateStart;
    String discountDateEnd;
    String discountNote;
    String discountType;
    String quantityDiscount;
    String amountDiscount;
    String tax;
    String quantity;
    /**
     * Kept and returned exactly as given. Nothing in this class reads or parses it.
     */
    String stringJson;
    String idWishlist;
    /**
     * A primitive, so it starts as false rather than null and is not set by the constructor.
     */
    boolean noCart;

    /**
     * Every parameter is a String and each is bound by position, so swapping two arguments, for
     * example pricePurchase and priceSale, still compiles and silently stores the values in the
     * wrong fields. Values are assigned as given, with no null or format check.
     */
    public Item(String id, String name, String code, String itemGroup, String imageUrl, String stock, String baseConversionSale,String idUser, String userName, String unitPurchase, String currencyPurchase, String pricePurchase, String unitSystem, String currencySystem, String priceSystem, String unitSale, String currencySale, String priceSale) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.itemGroup = itemGroup;
        this.imageUrl = imageUrl;
        this.stock = stock;
        // Assigned right after stock even though location sits between them in the field list.
        // location is not a parameter and stays null.
        this.baseConversionSale = baseConversionSale;
        this.idUser = idUser;
        this.userName = userName;
        this.unitPurchase = unitPurchase;
        this.currencyPurchase = currencyPurchase;
        this.pricePurchase = pricePurchase;
        this.unitSystem = unitSystem;
        this.currencySystem = currencySystem;
        this.priceSystem = priceSystem;
        this.unitSale = unitSale;
        this.currencySale = currencySale;
        this.priceSale = priceSale;
    }

    public String getId() {
        return id;
    }

    /**
     * This setter and all the others overwrite the field with the argument, null included, and run
     * no validation, so an Item can hold any mix of set and unset values.
     */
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

    public String getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(String itemGroup) {
        this.itemGroup = itemGroup;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBaseConversionSale() {
        return baseConversionSale;
    }

    public void setBaseConversionSale(String baseConversionSale) {
        this.baseConversionSale = baseConversionSale;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUnitPurchase() {
        return unitPurchase;
    }

    public void setUnitPurchase(String unitPurchase) {
        this.unitPurchase = unitPurchase;
    }

    public String getCurrencyPurchase() {
        return currencyPurchase;
    }

    public void setCurrencyPurchase(String currencyPurchase) {
        this.currencyPurchase = currencyPurchase;
    }

    public String getPricePurchase() {
        return pricePurchase;
    }

    public void setPricePurchase(String pricePurchase) {
        this.pricePurchase = pricePurchase;
    }

    public String getUnitSystem() {
        return unitSystem;
    }

    public void setUnitSystem(String unitSystem) {
        this.unitSystem = unitSystem;
    }

    public String getCurrencySystem() {
        return currencySystem;
    }

    public void setCurrencySystem(String currencySystem) {
        this.currencySystem = currencySystem;
    }

    public String getPriceSystem() {
        return priceSystem;
    }

    public void setPriceSystem(String priceSystem) {
        this.priceSystem = priceSystem;
    }

    public String getUnitSale() {
        return unitSale;
    }

    public void setUnitSale(String unitSale) {
        this.unitSale = unitSale;
    }

    public String getCurrencySale() {
        return currencySale;
    }

    public void setCurrencySale(String currencySale) {
        this.currencySale = currencySale;
    }

    public String getPriceSale() {
        return priceSale;
    }

    public void setPriceSale(String priceSale) {
        this.priceSale = priceSale;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns null unless setQuantity has been called, because the constructor never assigns
     * quantity.
     */
    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public boolean isNoCart() {
        return noCart;
    }

    /**
     * The only non-text flag on Item. Until this is called it reads false.
     */
    public void setNoCart(boolean noCart) {
        this.noCart = noCart;
    }

    public String getDiscountPurchase() {
        return discountPurchase;
    }

    public void setDiscountPurchase(String discountPurchase) {
        this.discountPurchase = discountPurchase;
    }

    public String getDiscountSystem() {
        return discountSystem;
    }

    public void setDiscountSystem(String discountSystem) {
        this.discountSystem = discountSystem;
    }

    public String getDiscountSale() {
        return discountSale;
    }

    public void setDiscountSale(String discountSale) {
        this.discountSale = discountSale;
    }

    public String getItemNew() {
        return itemNew;
    }

    public void setItemNew(String itemNew) {
        this.itemNew = itemNew;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns null until setStringJson is called. The text is not checked or parsed here.
     */
    public String getStringJson() {
        return stringJson;
    }

    public void setStringJson(String stringJson) {
        this.stringJson = stringJson;
    }

    public String getCodeDiscount() {
        return codeDiscount;
    }

    public void setCodeDiscount(String codeDiscount) {
        this.codeDiscount = codeDiscount;
    }

    public String getIdDiscount() {
        return idDiscount;
    }

    public void setIdDiscount(String idDiscount) {
        this.idDiscount = idDiscount;
    }

    public String getDiscountDateStart() {
        return discountDateStart;
    }

    public void setDiscountDateStart(String discountDateStart) {
        this.discountDateStart = discountDateStart;
    }

    public String getDiscountDateEnd() {
        return discountDateEnd;
    }

    public void setDiscountDateEnd(String discountDateEnd) {
        this.discountDateEnd = discountDateEnd;
    }

    public String getDiscountNote() {
        return discountNote;
    }

    public void setDiscountNote(String discountNote) {
        this.discountNote = discountNote;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getQuantityDiscount() {
        return quantityDiscount;
    }

    public void setQuantityDiscount(String quantityDiscount) {
        this.quantityDiscount = quantityDiscount;
    }

    public String getAmountDiscount() {
        return amountDiscount;
    }

    public void setAmountDiscount(String amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public String getTax() {
        return tax;
    }

    public void setTax(String tax) {
        this.tax = tax;
    }

    public String getIdWishlist() {
        return idWishlist;
    }

    public void setIdWishlist(String idWishlist) {
        this.idWishlist = idWishlist;
    }

    @Override
    public String toString() {
        // Concatenates every field as name='value', except noCart, which is printed without
        // quotes. A null field prints as 'null', so an Item built only by the constructor shows
        // location='null', tax='null' and so on. idWishlist is printed right after imageUrl rather
        // than in field order. For example, id "7" and noCart false print as Item{id='7', … ,
        // noCart=false}.
        return "Item{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", itemGroup='" + itemGroup + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", idWishlist='" + idWishlist + '\'' +
                ", stock='" + stock + '\'' +
                ", location='" + location + '\'' +
                ", baseConversionSale='" + baseConversionSale + '\'' +
                ", idUser='" + idUser + '\'' +
                ", userName='" + userName + '\'' +
                ", unitPurchase='" + unitPurchase + '\'' +
                ", currencyPurchase='" + currencyPurchase + '\'' +
                ", pricePurchase='" + pricePurchase + '\'' +
                ", discountPurchase='" + discountPurchase + '\'' +
                ", unitSystem='" + unitSystem + '\'' +
                ", currencySystem='" + currencySystem + '\'' +
                ", priceSystem='" + priceSystem + '\'' +
                ", discountSystem='" + discountSystem + '\'' +
                ", unitSale='" + unitSale + '\'' +
                ", currencySale='" + currencySale + '\'' +
                ", priceSale='" + priceSale + '\'' +
                ", discountSale='" + discountSale + '\'' +
                ", unit='" + unit + '\'' +
                ", itemNew='" + itemNew + '\'' +
                ", weight='" + weight + '\'' +
                ", note='" + note + '\'' +
                ", codeDiscount='" + codeDiscount + '\'' +
                ", idDiscount='" + idDiscount + '\'' +
                ", discountDateStart='" + discountDateStart + '\'' +
                ", discountDateEnd='" + discountDateEnd + '\'' +
                ", discountNote='" + discountNote + '\'' +
                ", discountType='" + discountType + '\'' +
                ", quantityDiscount='" + quantityDiscount + '\'' +
                ", amountDiscount='" + amountDiscount + '\'' +
                ", tax='" + tax + '\'' +
                ", quantity='" + quantity + '\'' +
                ", stringJson='" + stringJson + '\'' +
                ", noCart=" + noCart +
                '}';
    }
}
