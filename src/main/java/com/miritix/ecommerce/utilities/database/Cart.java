/*
 * Describes the cart table: its name, its ordered column list and the create and drop SQL built
 * from them, which Property reads through the three getters.
 */
package com.miritix.ecommerce.utilities.database;

class Cart extends AppBaseColumns {

    private String name = "cart";
    /**
     * Has the same fields as item, except that the sync flag is named sync and a quantity column
     * holds the amount in the cart; the order here is the column order of the created table.
     */
    private String[] column = new String[]{"id", "type", "active", "new", "name", "string_json", "image_url", "alias", "note",
            "inventory", "consignment", "serial", "serial_date_start", "serial_length", "batch",
            "item_group", "unit_base", "unit_purchase", "base_conversion_purchase", "currency_purchase", "price_purchase", "discount_purchase",
            "unit_sale", "base_conversion_sale", "currency_sale", "price_sale", "discount_sale",
            "id_user", "user_name", "tax",
            "other_1", "other_2", "other_3", "other_4", "other_5",
            "site_all", "location", "location_id", "length", "width", "height", "weight",
            "sync", "parent", "execution", "execution_temporary",
            "execution_column", "principal", "discount", "active_online", "item_group_online",
            "brand", "specification", "created_user", "created_time", "modified_user", "modified_time",
            "category_1", "category_1_value", "category_2", "category_2_value",
            "note_complete", "keyword", "code", "stock", "unit_system", "base_conversion_system", "currency_system", "price_system", "discount_system",
            "code_discount", "id_discount", "discount_date_start", "discount_date_end", "note_discount", "type_discount", "quantity_discount", "amount_discount",
            "quantity", columnUpdated};
    /**
     * Field initializers run top to bottom, so name and column must stay above this line;
     * columnUpdated is already set because superclass fields are initialized first.
     */
    private String[] ddl = super.setDdl(name, column);

    protected String getName() {
        return name;
    }

    protected String[] getColumns() {
        return column;
    }

    /**
     * Pass Property.createDDLType (0) or dropDDLType (1); an index of 2 or more returns null, and
     * a negative one throws.
     */
    protected String getDDL(int type) {
        if (type < ddl.length) {
            return ddl[type];
        } else {
            return null;
        }
    }

}
